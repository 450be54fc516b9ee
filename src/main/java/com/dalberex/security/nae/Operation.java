/*
 * Builds one operation of a crypto request as an immutable value and writes its elements to a
 * connection's output stream in a fixed order. A Send marker skips all of that and writes only the
 * send element. Equality and hash cover every part, with arrays compared by content. An operation
 * rebuilt from the same values is therefore equal to a stored one, and finds whatever is filed
 * under it.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLDbColumnIdRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * One operation of a crypto request, or a Send marker in a chain. Written as
 * <Operation>\n<Type>T</Type>\n<KeyName>name</KeyName>\n[<KeyVersion>v</KeyVersion>\n]
 * [<EncryptAll/>\n]<Algorithm>a</Algorithm>\n[<IV>hex</IV>\n][<DBColumnID>..</DBColumnID>\n]
 * [<TweakAlgorithm>a</TweakAlgorithm><TweakData>d</TweakData>]</Operation>\n, or as <Send/>.
 * Operations with equal parts are equal, so a batched connection is found again by its operation.
 */
public class Operation {
	private static final byte[] openTag = DalberexProvider.toByteArray("<Operation>\n");
	private static final byte[] closeTag = DalberexProvider.toByteArray("</Operation>\n");
	private static final byte[] typeOpenTag = DalberexProvider.toByteArray("<Type>");
	private static final byte[] typeCloseTag = DalberexProvider.toByteArray("</Type>\n");
	private static final byte[] encryptAllTag = DalberexProvider.toByteArray("<EncryptAll/>\n");
	
	private final OperationType type;
	private final KeyName keyName;
	/**
	 * Written only when above 0; -1 or 0 leaves the version to the server.
	 */
	private final int keyVersion;
	private final boolean encryptAll;
	private final AlgorithmElement algorithm;
	/**
	 * The IV, or for MACV and SIGNV the expected MAC or signature.
	 */
	private final byte[] iv;
	private final byte[] dbColumnId;
	/**
	 * True for the Send marker of a chain, which has no other parts.
	 */
	private final boolean send;
	private final String tweakData;
	private final String tweakAlgorithm;
	
	Operation(OperationType type, KeyName keyName, AlgorithmElement algorithm, byte[] iv, boolean send) {
		// The short form sends no key version, EncryptAll flag, column ID or tweak.
		this(type, keyName, -1, false, algorithm, iv, null, send, null, null);
	}
	
	Operation(OperationType type, KeyName keyName, int keyVersion, boolean encryptAll, AlgorithmElement algorithm,
			byte[] iv, byte[] dbColumnId, boolean send) {
		this(type, keyName, keyVersion, encryptAll, algorithm, iv, dbColumnId, send, null, null);
	}
	
	Operation(OperationType type, KeyName keyName, int keyVersion, boolean encryptAll, AlgorithmElement algorithm,
			byte[] iv, byte[] dbColumnId, boolean send, String tweakData, String tweakAlgorithm) {
		this.type = type;
		this.keyName = keyName;
		this.keyVersion = keyVersion;
		this.encryptAll = encryptAll;
		this.algorithm = algorithm;
		// Kept as given, not copied, so the caller must leave the array unchanged; any later
		// change alters both the written IV and the hash.
		this.iv = iv;
		this.dbColumnId = dbColumnId;
		this.send = send;
		this.tweakData = tweakData;
		this.tweakAlgorithm = tweakAlgorithm;
	}
	
	void write(Connection connection) throws IOException {
		OutputStream os = connection.getOutputStream();
		if (send) {
			// A Send marker's other parts are null, so it must return here before any of them is
			// used.
			XMLRequest.writeSend(os);
			return;
		}
		os.write(openTag);
		os.write(typeOpenTag);
		os.write(DalberexProvider.toByteArray(type.name));
		os.write(typeCloseTag);
		keyName.write(os);
		// Only versions above 0 are written; the -1 of the short constructors leaves the element
		// out.
		if (keyVersion > 0) {
			os.write(XMLRequest.keyVersionOpenTag);
			os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
			os.write(XMLRequest.keyVersionCloseTag);
		}
		if (encryptAll) {
			os.write(encryptAllTag);
		}
		algorithm.write(os);
		if (iv != null) {
			XMLRequest.writeIV(os, iv);
		}
		XMLDbColumnIdRequest.write(connection, dbColumnId);
		// FPE without tweak data keeps the tweak algorithm "None" and sends no tweak.
		if (tweakData != null && tweakData.length() > 0) {
			// The tweak algorithm and tweak data are written together, and only when there is
			// tweak data.
			XMLRequest.writeTweak(os, tweakAlgorithm, tweakData);
		}
		os.write(closeTag);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Operation)) {
			return false;
		}
		Operation other = (Operation) o;
		// Arrays are compared by content, so two operations built from separate but equal IV
		// arrays are equal.
		return send == other.send && keyVersion == other.keyVersion && encryptAll == other.encryptAll
				&& Objects.equals(type, other.type) && Objects.equals(keyName, other.keyName)
				&& Objects.equals(algorithm, other.algorithm) && Arrays.equals(iv, other.iv)
				&& Arrays.equals(dbColumnId, other.dbColumnId) && Objects.equals(tweakData, other.tweakData)
				&& Objects.equals(tweakAlgorithm, other.tweakAlgorithm);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same parts that equals compares, arrays by content, so equal operations
		// always hash alike.
		return Objects.hash(type, keyName, Integer.valueOf(keyVersion), Boolean.valueOf(encryptAll), algorithm,
				Integer.valueOf(Arrays.hashCode(iv)), Integer.valueOf(Arrays.hashCode(dbColumnId)), Boolean.valueOf(send),
				tweakData, tweakAlgorithm);
	}
}
