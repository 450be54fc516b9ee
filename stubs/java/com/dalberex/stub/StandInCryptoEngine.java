/*
 * STAND-IN, not part of the library: the crypto engine of the stand-in key server. It serves a
 * <CryptoRequest> and the data units that follow it, in the wire forms written down at the top of
 * StandInKeyServer, doing the work with the JDK's own crypto (BouncyCastle for FPE and HmacMD2).
 *
 * Algorithms the server defines itself (plain definitions chosen for this stand-in):
 *   DalberexHMac   HMAC with the digest the key's own algorithm names (a HmacSHA1 key: HmacSHA1,
 *                  ...), HmacSHA256 for any other key.
 *   DalberexKHash  the 40 lowercase hexadecimal characters (ASCII) of HmacSHA1 over the data.
 *   FPE/AES/CARD10 NIST SP 800-38G FF1 (BouncyCastle's FPEFF1Engine), radix 10, with the AES key:
 *                  ASCII digits in, as many ASCII digits out. Tweak: SHA-1 or SHA-256 of the
 *                  TweakData text when TweakAlgorithm is SHA1 or SHA256, else TweakData
 *                  hex-decoded (its UTF-8 bytes if it is not hex); the IV bytes, when an IV is
 *                  given and the input has 56 digits or more (the client sends no IV for
 *                  shorter ones), are appended to the tweak.
 *   SIGN, SIGNV    JDK Signature with the algorithm named (e.g. SHA256withRSA).
 * RSA ciphers use the public key to encrypt and the private key to decrypt; "-REVERSE" swaps them.
 * Symmetric ciphers take the IV from the unit's <IV>, else the operation's, else the key's default.
 */
package com.dalberex.stub;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class StandInCryptoEngine
{
	/** The key store as the engine sees it. */
	public interface KeyLookup
	{
		/** version -1 = current; a SecretKey, or an RSA PublicKey/PrivateKey; null if unknown. */
		Key key(String name, int version, boolean privateHalf);

		/** Latest Active version, 0 for a key that is not versioned. */
		int currentVersion(String name);

		boolean isVersioned(String name);

		/** Ascending. */
		int[] activeVersions(String name);

		byte[] defaultIv(String name, int version);

		/** "ENCRYPT", "DECRYPT", "MAC", "MACV", "SIGN", "SIGNV". */
		void countUse(String name, String operation);

		/** Keeps the <Message> of a data unit, as the server keeps LogEvent texts. */
		void recordEvent(String text);
	}

	private static final byte[] EMPTY = new byte[0];
	private static final byte[] END = ascii("</Data>\n");
	private static final int HEADER_SIZE = 3;
	private static final int NOT_FOUND = 17;
	private static final int GENERAL_ERROR = 1;
	private static final int ILLEGAL_BLOCK_SIZE = 50;
	private static final int BAD_PADDING = 51;
	/** Tags of the data section; any other tag starts the next request. */
	private static final Set<String> OWN_TAGS = Set.of("Batch", "/Batch", "Data", "/Data", "DataSingle",
			"/DataSingle", "IV", "Message", "Size");
	private static final Pattern OPERATION = Pattern.compile("<Operation>(.*?)</Operation>|<Send/>", Pattern.DOTALL);
	/** The JDK's own crypto, named: the library's provider may be installed in the same JVM. */
	private static final String JDK = "SunJCE";
	private static Provider bouncyCastle;

	private final KeyLookup keys;

	public StandInCryptoEngine(KeyLookup keys)
	{
		this.keys = keys;
	}

	/**
	 * Called when the server has read a whole <CryptoRequest>..</CryptoRequest> (its text) with the
	 * given ID: sends the header reply, then serves data units and batches from in until the next
	 * thing on the wire is a new request, which is pushed back. Output goes out through a writer
	 * thread, so a client that writes a whole bulk before reading cannot block the server. After a
	 * refused request the connection is closed.
	 */
	public void serve(String cryptoRequestXml, String id, PushbackInputStream in, OutputStream out) throws IOException
	{
		Writer writer = new Writer(out);
		writer.start();
		List<Op> ops = new ArrayList<>();
		String refusal;
		try
		{
			refusal = parse(cryptoRequestXml, ops);
		}
		catch (RuntimeException e)
		{
			refusal = GENERAL_ERROR + ":" + e;
		}
		try
		{
			if (refusal != null)
			{
				int colon = refusal.indexOf(':');
				writer.send(ascii("<CryptoResponse><ID>" + id + "</ID><NonFatalError>" + refusal.substring(0, colon)
						+ "</NonFatalError><ErrorString>" + escape(refusal.substring(colon + 1))
						+ "</ErrorString></CryptoResponse>"));
				writer.finish();
				out.close();
				return;
			}
			writer.send(ascii("<CryptoResponse><ID>" + id + "</ID><Success>true</Success></CryptoResponse>"));
			Wire wire = new Wire(in);
			for (String tag = wire.nextTag(); tag != null && !tag.isEmpty(); tag = wire.nextTag())
			{
				switch (tag)
				{
				case "Batch":
				case "/Batch":
					break;
				case "Data":
				case "DataSingle":
					serveUnit(wire, ops, writer, null);
					break;
				case "IV":
				case "Message":
				case "Size":
					// a unit whose start tag the client left out (a MAC reusing its batch)
					serveUnit(wire, ops, writer, tag);
					break;
				default:
					throw new IOException("Unexpected <" + tag + "> between data units");
				}
			}
		}
		finally
		{
			writer.finish();
		}
	}

	/** RandGen: one data unit holding the given random bytes. */
	public void writeUnit(byte[] data, OutputStream out) throws IOException
	{
		out.write(chunk(data));
		out.write(END);
		out.flush();
	}

	/**
	 * Serves one data unit: the output of each <Size> chunk goes out as soon as it is read, the
	 * rest and the end marker at the unit's end tag. An error replaces the rest of the unit's
	 * output; the unit's input is still read to its end.
	 */
	private void serveUnit(Wire wire, List<Op> ops, Writer writer, String firstTag) throws IOException
	{
		byte[] unitIv = null;
		Stage stage = null;
		boolean started = false;
		boolean failed = false;
		for (String tag = firstTag != null ? firstTag : wire.nextTag();; tag = wire.nextTag())
		{
			if (tag == null)
			{
				throw new EOFException("End of stream inside a data unit");
			}
			switch (tag)
			{
			case "Batch":
			case "Data":
			case "DataSingle":
				// the HMAC bulk opens its first unit twice
				if (started)
				{
					throw new IOException("<" + tag + "> inside a data unit");
				}
				break;
			case "IV":
				unitIv = hex(wire.readText("</IV>"));
				started = true;
				break;
			case "Message":
				keys.recordEvent(wire.readText("</Message>"));
				started = true;
				break;
			case "Size":
				byte[] data = wire.readBytes(wire.readText("</Size>"));
				started = true;
				if (!failed)
				{
					try
					{
						if (stage == null)
						{
							stage = pipeline(ops, unitIv);
						}
						writer.send(chunk(stage.update(data)));
					}
					catch (GeneralSecurityException | RuntimeException e)
					{
						failed = true;
						writer.send(error(e));
					}
				}
				break;
			case "/Data":
			case "/DataSingle":
				if (!failed)
				{
					try
					{
						if (stage == null)
						{
							stage = pipeline(ops, unitIv);
						}
						writer.send(concat(chunk(stage.doFinal()), END));
					}
					catch (GeneralSecurityException | RuntimeException e)
					{
						writer.send(error(e));
					}
				}
				return;
			default:
				throw new IOException("Unexpected <" + tag + "> inside a data unit");
			}
		}
	}

	private static byte[] error(Exception e)
	{
		int code = e instanceof IllegalBlockSizeException ? ILLEGAL_BLOCK_SIZE
				: e instanceof BadPaddingException ? BAD_PADDING : GENERAL_ERROR;
		return ascii("<FatalError>" + code + "</FatalError><ErrorString>" + escape(String.valueOf(e.getMessage()))
				+ "</ErrorString>");
	}

	private static byte[] chunk(byte[] data)
	{
		return data.length == 0 ? EMPTY : concat(ascii("<Size>" + data.length + "</Size>"), data);
	}

	// ---------------------------------------------------------------- operations

	/** One <Operation>, or a <Send/> marker in a chain. */
	private static final class Op
	{
		boolean send;
		String type;
		String name;
		int version = -1;
		boolean encryptAll;
		String algorithm;
		byte[] iv;
		String tweakAlgorithm;
		String tweakData;
	}

	/** Fills ops from the request; returns "code:text" when the request is refused, else null. */
	private String parse(String xml, List<Op> ops)
	{
		Matcher m = OPERATION.matcher(xml);
		while (m.find())
		{
			Op op = new Op();
			ops.add(op);
			if (m.group(1) == null)
			{
				op.send = true;
				continue;
			}
			String body = m.group(1);
			op.type = element(body, "Type");
			op.name = element(body, "KeyName");
			op.algorithm = element(body, "Algorithm");
			String version = element(body, "KeyVersion");
			if (version != null)
			{
				op.version = Integer.parseInt(version.trim());
			}
			op.encryptAll = body.contains("<EncryptAll/>");
			String iv = element(body, "IV");
			op.iv = iv == null || iv.isBlank() ? null : hex(iv);
			op.tweakAlgorithm = element(body, "TweakAlgorithm");
			op.tweakData = element(body, "TweakData");
			if (op.type == null || op.name == null || op.algorithm == null)
			{
				return GENERAL_ERROR + ":Operation without Type, KeyName or Algorithm";
			}
			int hash = op.name.lastIndexOf('#');
			if (hash >= 0)
			{
				String suffix = op.name.substring(hash + 1);
				op.name = op.name.substring(0, hash);
				if (suffix.equalsIgnoreCase("all"))
				{
					op.encryptAll = true;
				}
				else
				{
					op.version = Integer.parseInt(suffix);
				}
			}
			String refusal = check(op);
			if (refusal != null)
			{
				return refusal;
			}
		}
		if (ops.stream().allMatch(op -> op.send))
		{
			return GENERAL_ERROR + ":No operation";
		}
		return null;
	}

	/** Refuses an operation whose type, key or algorithm is unknown. */
	private String check(Op op)
	{
		boolean privateHalf;
		switch (op.type)
		{
		case "ENCRYPT":
		case "DECRYPT":
			privateHalf = isPrivateHalf(op);
			break;
		case "MAC":
		case "MACV":
		case "SIGNV":
			privateHalf = false;
			break;
		case "SIGN":
			privateHalf = true;
			break;
		default:
			return GENERAL_ERROR + ":Unsupported operation " + op.type;
		}
		if (keys.key(op.name, keys.isVersioned(op.name) && op.version > 0 ? op.version : -1, privateHalf) == null)
		{
			return NOT_FOUND + ":Key not found: " + op.name + " <ErrorID>17</ErrorID>";
		}
		try
		{
			if (op.type.startsWith("MAC"))
			{
				macInstance(op.algorithm.equals("DalberexHMac") ? "HmacSHA256" : macName(op.algorithm, null));
			}
			else if (op.type.startsWith("SIGN"))
			{
				Signature.getInstance(op.algorithm);
			}
			else if (!op.algorithm.startsWith("FPE/"))
			{
				Cipher.getInstance(baseAlgorithm(op), JDK);
			}
			else if (!op.algorithm.equals("FPE/AES/CARD10"))
			{
				throw new NoSuchAlgorithmException(op.algorithm);
			}
		}
		catch (GeneralSecurityException e)
		{
			return GENERAL_ERROR + ":Unsupported algorithm " + op.algorithm;
		}
		return null;
	}

	private static boolean isPrivateHalf(Op op)
	{
		return op.algorithm.startsWith("RSA") && op.type.equals("ENCRYPT") == op.algorithm.endsWith("-REVERSE");
	}

	private static String baseAlgorithm(Op op)
	{
		return op.algorithm.endsWith("-REVERSE") ? op.algorithm.substring(0, op.algorithm.length() - 8) : op.algorithm;
	}

	// ---------------------------------------------------------------- stages

	/** The work of one unit: output per input chunk, the rest at the end. */
	private interface Stage
	{
		byte[] update(byte[] data) throws GeneralSecurityException;

		byte[] doFinal() throws GeneralSecurityException;
	}

	/** A single operation streams; a chain runs on the whole unit at its end. */
	private Stage pipeline(List<Op> ops, byte[] unitIv) throws GeneralSecurityException
	{
		if (ops.size() == 1)
		{
			return stage(ops.get(0), unitIv);
		}
		ByteArrayOutputStream input = new ByteArrayOutputStream();
		return new Stage()
		{
			public byte[] update(byte[] data)
			{
				input.writeBytes(data);
				return EMPTY;
			}

			public byte[] doFinal() throws GeneralSecurityException
			{
				ByteArrayOutputStream sent = new ByteArrayOutputStream();
				byte[] data = input.toByteArray();
				for (Op op : ops)
				{
					if (op.send)
					{
						sent.writeBytes(data);
						continue;
					}
					Stage s = stage(op, null);
					data = concat(s.update(data), s.doFinal());
				}
				if (!ops.get(ops.size() - 1).send)
				{
					sent.writeBytes(data);
				}
				return sent.toByteArray();
			}
		};
	}

	private Stage stage(Op op, byte[] unitIv) throws GeneralSecurityException
	{
		keys.countUse(op.name, op.type);
		boolean encrypt = op.type.equals("ENCRYPT");
		switch (op.type)
		{
		case "MAC":
		case "MACV":
			return new MacStage(op);
		case "SIGN":
		case "SIGNV":
			return new SignStage(op);
		default:
			if (op.algorithm.startsWith("FPE/"))
			{
				return new FpeStage(op, encrypt, unitIv);
			}
			if (encrypt && op.encryptAll)
			{
				return new EncryptAllStage(op, unitIv);
			}
			return new CipherStage(op, encrypt, op.version, unitIv);
		}
	}

	/** The version to use: the one asked for, else the current one (-1 for a key not versioned). */
	private int version(Op op, int asked)
	{
		if (!keys.isVersioned(op.name))
		{
			return -1;
		}
		return asked > 0 ? asked : keys.currentVersion(op.name);
	}

	private Key key(Op op, int version, boolean privateHalf) throws GeneralSecurityException
	{
		Key k = keys.key(op.name, version, privateHalf);
		if (k == null)
		{
			throw new GeneralSecurityException("Key not found: " + op.name + (version > 0 ? "#" + version : ""));
		}
		return k;
	}

	/** ENCRYPT or DECRYPT with a block cipher or RSA; a versioned key's 3-byte header is written or read. */
	private final class CipherStage implements Stage
	{
		private final Op op;
		private final boolean encrypt;
		private final int asked;
		private final byte[] unitIv;
		private Cipher cipher;
		/** Header still to be written before the first output (encrypt). */
		private byte[] header;
		/** Input held until the version header can be read (decrypt with a versioned key). */
		private byte[] held = EMPTY;

		CipherStage(Op op, boolean encrypt, int asked, byte[] unitIv) throws GeneralSecurityException
		{
			this.op = op;
			this.encrypt = encrypt;
			this.asked = asked;
			this.unitIv = unitIv;
			if (encrypt || !keys.isVersioned(op.name))
			{
				int v = version(op, asked);
				cipher = cipher(v);
				header = encrypt && v > 0 ? versionHeader(v) : null;
			}
		}

		private Cipher cipher(int v) throws GeneralSecurityException
		{
			Cipher c = Cipher.getInstance(baseAlgorithm(op), JDK);
			Key k = key(op, v, isPrivateHalf(op));
			String[] parts = op.algorithm.split("/");
			if (k instanceof PublicKey || k instanceof PrivateKey || parts.length < 2 || parts[1].equalsIgnoreCase("ECB"))
			{
				c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
				return c;
			}
			byte[] iv = unitIv != null ? unitIv : op.iv != null ? op.iv : keys.defaultIv(op.name, v);
			if (iv == null)
			{
				throw new GeneralSecurityException("No IV for " + op.algorithm);
			}
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
			return c;
		}

		/** Reads the version header of the held input, if it has one, and starts the cipher. */
		private byte[] open() throws GeneralSecurityException
		{
			byte[] rest = held;
			int v = asked;
			if (held.length >= HEADER_SIZE && held[0] == 0x10)
			{
				v = ((held[1] & 0xFF) << 8 | (held[2] & 0xFF)) >> 4;
				rest = Arrays.copyOfRange(held, HEADER_SIZE, held.length);
			}
			cipher = cipher(version(op, v));
			held = null;
			return rest;
		}

		private byte[] withHeader(byte[] output)
		{
			if (header == null || output.length == 0)
			{
				return output;
			}
			byte[] result = concat(header, output);
			header = null;
			return result;
		}

		public byte[] update(byte[] data) throws GeneralSecurityException
		{
			if (cipher == null)
			{
				held = concat(held, data);
				if (held.length < HEADER_SIZE)
				{
					return EMPTY;
				}
				data = open();
			}
			byte[] output = cipher.update(data);
			return withHeader(output == null ? EMPTY : output);
		}

		public byte[] doFinal() throws GeneralSecurityException
		{
			byte[] output = cipher == null ? updateRest(open()) : EMPTY;
			output = concat(output, cipher.doFinal());
			if (header != null)
			{
				output = concat(header, output);
			}
			return output;
		}

		private byte[] updateRest(byte[] rest)
		{
			byte[] output = cipher.update(rest);
			return output == null ? EMPTY : output;
		}
	}

	/** name#all: header and ciphertext under each Active version, ascending; the first streams. */
	private final class EncryptAllStage implements Stage
	{
		private final List<CipherStage> stages = new ArrayList<>();
		private final List<ByteArrayOutputStream> held = new ArrayList<>();

		EncryptAllStage(Op op, byte[] unitIv) throws GeneralSecurityException
		{
			int[] versions = keys.isVersioned(op.name) ? keys.activeVersions(op.name) : new int[] {-1};
			for (int v : versions)
			{
				stages.add(new CipherStage(op, true, v, unitIv));
				held.add(new ByteArrayOutputStream());
			}
		}

		public byte[] update(byte[] data) throws GeneralSecurityException
		{
			for (int i = 1; i < stages.size(); i++)
			{
				held.get(i).writeBytes(stages.get(i).update(data));
			}
			return stages.get(0).update(data);
		}

		public byte[] doFinal() throws GeneralSecurityException
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.writeBytes(stages.get(0).doFinal());
			for (int i = 1; i < stages.size(); i++)
			{
				output.writeBytes(held.get(i).toByteArray());
				output.writeBytes(stages.get(i).doFinal());
			}
			return output.toByteArray();
		}
	}

	/** MAC (with a versioned key's header) or MACV (one byte: 1 on a match). */
	private final class MacStage implements Stage
	{
		private final Mac mac;
		private final boolean kHash;
		private final byte[] expected;
		private final byte[] header;

		MacStage(Op op) throws GeneralSecurityException
		{
			boolean versioned = keys.isVersioned(op.name);
			int v = op.version;
			byte[] value = op.iv;
			if (op.type.equals("MACV"))
			{
				if (value == null)
				{
					throw new GeneralSecurityException("MACV without a MAC value");
				}
				if (versioned && value.length > HEADER_SIZE && value[0] == 0x10)
				{
					v = ((value[1] & 0xFF) << 8 | (value[2] & 0xFF)) >> 4;
					value = Arrays.copyOfRange(value, HEADER_SIZE, value.length);
				}
				expected = value;
			}
			else
			{
				expected = null;
			}
			v = version(op, v);
			header = expected == null && v > 0 ? versionHeader(v) : null;
			Key k = key(op, v, false);
			kHash = op.algorithm.equals("DalberexKHash");
			mac = macInstance(macName(op.algorithm, k));
			mac.init(k);
		}

		public byte[] update(byte[] data)
		{
			mac.update(data);
			return EMPTY;
		}

		public byte[] doFinal()
		{
			byte[] result = mac.doFinal();
			if (kHash)
			{
				result = ascii(hexString(result));
			}
			if (expected != null)
			{
				return new byte[] {(byte) (MessageDigest.isEqual(result, expected) ? 1 : 0)};
			}
			return header == null ? result : concat(header, result);
		}
	}

	private static String macName(String algorithm, Key key)
	{
		switch (algorithm)
		{
		case "DalberexKHash":
			return "HmacSHA1";
		case "DalberexHMac":
			return key.getAlgorithm().startsWith("Hmac") ? key.getAlgorithm() : "HmacSHA256";
		default:
			return algorithm;
		}
	}

	/** The JDK's Mac, else BouncyCastle's (HmacMD2). */
	private static Mac macInstance(String name) throws GeneralSecurityException
	{
		try
		{
			return Mac.getInstance(name, JDK);
		}
		catch (NoSuchAlgorithmException e)
		{
			return Mac.getInstance(name, bouncyCastle());
		}
	}

	private static synchronized Provider bouncyCastle()
	{
		if (bouncyCastle == null)
		{
			bouncyCastle = new BouncyCastleProvider();
		}
		return bouncyCastle;
	}

	/** SIGN (the signature) or SIGNV (one byte: 1 when the signature verifies). */
	private final class SignStage implements Stage
	{
		private final Signature signature;
		private final byte[] expected;

		SignStage(Op op) throws GeneralSecurityException
		{
			signature = Signature.getInstance(op.algorithm);
			boolean sign = op.type.equals("SIGN");
			Key k = key(op, version(op, op.version), sign);
			if (sign)
			{
				signature.initSign((PrivateKey) k);
				expected = null;
			}
			else
			{
				if (op.iv == null)
				{
					throw new GeneralSecurityException("SIGNV without a signature");
				}
				signature.initVerify((PublicKey) k);
				expected = op.iv;
			}
		}

		public byte[] update(byte[] data) throws GeneralSecurityException
		{
			signature.update(data);
			return EMPTY;
		}

		public byte[] doFinal() throws GeneralSecurityException
		{
			if (expected == null)
			{
				return signature.sign();
			}
			boolean good;
			try
			{
				good = signature.verify(expected);
			}
			catch (java.security.SignatureException e)
			{
				good = false;
			}
			return new byte[] {(byte) (good ? 1 : 0)};
		}
	}

	/** FPE/AES/CARD10: FF1 over the unit's digits at its end (see the top of this file). */
	private final class FpeStage implements Stage
	{
		private final ByteArrayOutputStream input = new ByteArrayOutputStream();
		private final FPEFF1Engine engine = new FPEFF1Engine();
		private final boolean encrypt;
		private final byte[] key, tweak, iv;

		FpeStage(Op op, boolean encrypt, byte[] unitIv) throws GeneralSecurityException
		{
			byte[] tweak = EMPTY;
			if (op.tweakData != null && !op.tweakData.isEmpty())
			{
				byte[] text = op.tweakData.getBytes(StandardCharsets.UTF_8);
				if ("SHA1".equalsIgnoreCase(op.tweakAlgorithm))
				{
					tweak = MessageDigest.getInstance("SHA-1").digest(text);
				}
				else if ("SHA256".equalsIgnoreCase(op.tweakAlgorithm))
				{
					tweak = MessageDigest.getInstance("SHA-256").digest(text);
				}
				else
				{
					tweak = op.tweakData.matches("([0-9a-fA-F]{2})+") ? hex(op.tweakData) : text;
				}
			}
			this.tweak = tweak;
			this.iv = unitIv != null ? unitIv : op.iv;
			this.encrypt = encrypt;
			key = key(op, version(op, op.version), false).getEncoded();
		}

		public byte[] update(byte[] data)
		{
			input.writeBytes(data);
			return EMPTY;
		}

		public byte[] doFinal() throws GeneralSecurityException
		{
			byte[] digits = input.toByteArray();
			if (digits.length == 0)
			{
				return EMPTY;
			}
			for (int i = 0; i < digits.length; i++)
			{
				if (digits[i] < '0' || digits[i] > '9')
				{
					throw new IllegalBlockSizeException("FPE/AES/CARD10 takes digits only");
				}
				digits[i] -= '0';
			}
			engine.init(encrypt, new FPEParameters(new KeyParameter(key), 10,
					iv != null && digits.length >= 56 ? concat(tweak, iv) : tweak));
			byte[] output = new byte[digits.length];
			try
			{
				engine.processBlock(digits, 0, digits.length, output, 0);
			}
			catch (IllegalArgumentException e)
			{
				throw new IllegalBlockSizeException(e.getMessage());
			}
			for (int i = 0; i < output.length; i++)
			{
				output[i] += '0';
			}
			return output;
		}
	}

	// ---------------------------------------------------------------- wire

	/** Tokenizer of the data section: tags, short texts and raw byte runs. */
	private static final class Wire
	{
		private final PushbackInputStream in;

		Wire(PushbackInputStream in)
		{
			this.in = in;
		}

		/**
		 * The name of the next tag ("Data", "/Data", "Size"...) after any white space; null at the
		 * end of the stream; "" when the next thing is not a tag of the data section, which is then
		 * pushed back.
		 */
		String nextTag() throws IOException
		{
			int b;
			do
			{
				b = in.read();
			}
			while (b == ' ' || b == '\n' || b == '\r' || b == '\t');
			if (b < 0)
			{
				return null;
			}
			byte[] seen = new byte[64];
			int n = 0;
			seen[n++] = (byte) b;
			while (b == '<' && n < seen.length)
			{
				int c = in.read();
				if (c < 0)
				{
					break;
				}
				seen[n++] = (byte) c;
				if (c == '>')
				{
					String name = new String(seen, 1, n - 2, StandardCharsets.ISO_8859_1);
					if (OWN_TAGS.contains(name))
					{
						return name;
					}
					break;
				}
			}
			in.unread(seen, 0, n);
			return "";
		}

		/** The text up to the given end tag, which is consumed. */
		String readText(String endTag) throws IOException
		{
			byte[] end = ascii(endTag);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			while (true)
			{
				int c = in.read();
				if (c < 0)
				{
					throw new EOFException("End of stream before " + endTag);
				}
				text.write(c);
				byte[] t = text.toByteArray();
				if (t.length >= end.length && Arrays.equals(t, t.length - end.length, t.length, end, 0, end.length))
				{
					return new String(t, 0, t.length - end.length, StandardCharsets.ISO_8859_1);
				}
				if (t.length > 8192)
				{
					throw new IOException("No " + endTag + " in the data unit");
				}
			}
		}

		/** The raw bytes a <Size> announced. */
		byte[] readBytes(String size) throws IOException
		{
			int n = -1;
			try
			{
				n = Integer.parseInt(size.trim());
			}
			catch (NumberFormatException e)
			{
				// reported below
			}
			if (n < 0)
			{
				throw new IOException("Bad <Size>" + size + "</Size>");
			}
			byte[] data = in.readNBytes(n);
			if (data.length != n)
			{
				throw new EOFException("End of stream inside a data chunk");
			}
			return data;
		}
	}

	/** Writes the replies in order on its own thread, so reading never waits for the client to read. */
	private static final class Writer extends Thread
	{
		private static final byte[] STOP = new byte[0];
		private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
		private final OutputStream out;
		private volatile IOException failure;

		Writer(OutputStream out)
		{
			super("stand-in crypto writer");
			setDaemon(true);
			this.out = out;
		}

		@Override
		public void run()
		{
			try
			{
				for (byte[] b = queue.take(); b != STOP; b = queue.take())
				{
					out.write(b);
					if (queue.isEmpty())
					{
						out.flush();
					}
				}
				out.flush();
			}
			catch (IOException e)
			{
				failure = e;
			}
			catch (InterruptedException e)
			{
				failure = new IOException(e);
			}
		}

		void send(byte[] b) throws IOException
		{
			if (failure != null)
			{
				throw failure;
			}
			if (b.length > 0)
			{
				queue.add(b);
			}
		}

		/** Waits until everything sent is written. */
		void finish() throws IOException
		{
			if (!isAlive())
			{
				return;
			}
			queue.add(STOP);
			try
			{
				join();
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
			if (failure != null)
			{
				throw failure;
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String element(String body, String tag)
	{
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(body);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static byte[] versionHeader(int version)
	{
		int shifted = version << 4;
		return new byte[] {0x10, (byte) (shifted >> 8), (byte) shifted};
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] hex(String s)
	{
		s = s.trim();
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hexString(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (byte x : b)
		{
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
