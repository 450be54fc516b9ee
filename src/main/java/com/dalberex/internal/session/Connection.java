/*
 * Owns one server socket and the per-connection state a session needs: a request counter, the
 * negotiated versions, batch and cipher state, and the last-use time. create opens the socket and,
 * on the XML port, runs the version exchange before it returns. Replies are parsed out of
 * readBuffer. locateResponse frames a whole XML message; the response processors read it through
 * getReadBuffer and getPosition and then skip past it. processData* hand out binary output one
 * chunk at a time. Every read goes through fill, so parsing blocks only for bytes it actually
 * needs.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.xml.BannerResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.ProtocolVersion;
import com.dalberex.internal.xml.ServerVersion;
import com.dalberex.internal.xml.VersionResponseProcessor;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.internal.xml.XMLVersionRequest;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.XMLRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.SocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One socket to a server, plain TCP or TLS. On the XML port it reads the banner and negotiates the
 * protocol version when created; on the KMIP port it sends and reads nothing itself.
 * XML replies are read into a buffer that the response processors parse in place; binary results
 * of crypto requests come as (&lt;Size&gt;N&lt;/Size&gt; N bytes)* ended by &lt;/Data&gt;.
 */
public class Connection
{
	private static final Logger logger = LogManager.getLogger(Connection.class);

	/**
	 * These markers are matched byte for byte against readBuffer when framing data units and
	 * in-stream errors.
	 */
	private static final byte[] sizeOpenTag = DalberexProvider.toByteArray("<Size>");
	private static final byte[] sizeCloseTag = DalberexProvider.toByteArray("</Size>");
	private static final byte[] dataCloseTag = DalberexProvider.toByteArray("</Data>");
	private static final byte[] fatalErrorOpenTag = DalberexProvider.toByteArray("<FatalError>");
	private static final byte[] fatalErrorCloseTag = DalberexProvider.toByteArray("</FatalError>");
	private static final byte[] errorStringOpenTag = DalberexProvider.toByteArray("<ErrorString>");
	private static final byte[] errorStringCloseTag = DalberexProvider.toByteArray("</ErrorString>");

	/**
	 * In-stream error codes the server uses for block size and padding failures.
	 */
	private static final int ERROR_BLOCK_SIZE = 50;
	private static final int ERROR_PADDING = 51;

	/**
	 * Shared by all connections and guarded by the class lock. The first connection gets ID 1.
	 */
	private static long connectionCount = 0;

	/**
	 * Set by Session once the AuthRequest on this connection succeeded.
	 */
	boolean authenticated = false;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final ConnectionPool pool;
	private final String ipAddress;
	private final int port;
	private final long connectionID;
	/**
	 * Starts at 0, so the version request of a new connection carries ID 0.
	 */
	private long requestID = 0;

	private String versionString = null;
	private ProtocolVersion protocolVersion = null;
	private ServerVersion serverVersion = null;

	/**
	 * XML replies: bytes [position, limit) of readBuffer are read but not yet consumed.
	 */
	private byte[] readBuffer = new byte[8192];
	/**
	 * fill may shift position and limit to the buffer start, or swap in a larger array. An index
	 * into readBuffer taken before a read is stale after it.
	 */
	private int position = 0;
	private int limit = 0;

	/**
	 * Bytes of the current &lt;Size&gt; chunk not yet handed out by processData*.
	 */
	private int chunkLeft = 0;

	private boolean batch = false;
	private Object cipher = null;
	/**
	 * Set at construction, so a connection that was never used still has an age for lastUsedTime.
	 */
	private long lastUsed = System.currentTimeMillis();
	/**
	 * volatile so that isClosed on another thread sees a close.
	 */
	private volatile boolean closed = false;

	private Connection(Socket socket, String host, int port, ConnectionPool pool) throws IOException
	{
		this.socket = socket;
		this.in = socket.getInputStream();
		// Buffered, so a request written in several pieces goes out only on flush.
		this.out = new BufferedOutputStream(socket.getOutputStream());
		this.pool = pool;
		this.port = port;
		// Session looks up the authentication token by the numeric form of the configured host.
		this.ipAddress = InetAddress.getByName(host).getHostAddress();
		// connectionCount is static, so the increment takes the class lock to keep IDs unique
		// across threads.
		synchronized (Connection.class)
		{
			this.connectionID = ++connectionCount;
		}
	}

	/**
	 * Opens the socket (protocol 0 plain TCP, 1 TLS) and, when negotiate is set and the port is not
	 * the KMIP port, reads the banner and negotiates the protocol version.
	 */
	static Connection create(String host, int port, int protocol, int connectTimeout, int readTimeout, String certAlias, String password,
			String keyStore, String keyStorePass, boolean negotiate, boolean verifySSLCert, long handshakeTimeout, ConnectionPool pool,
			boolean isKmipPort) throws IOException
	{
		SocketConnector connector = new SocketConnector();
		Socket socket;
		// Any protocol value other than 1 gives a plain socket.
		if (protocol == 1)
		{
			// The factory is built once per pool, as loading the key store is slow.
			SocketFactory factory = pool.getSocketFactory();
			// The factory is built from the certificate and key store arguments only when the pool
			// holds none yet. Later connections of the pool reuse it and their own key store
			// arguments go unused.
			if (factory == null)
			{
				factory = connector.getSSLSocketFactory(certAlias, password, keyStore, keyStorePass);
				pool.setSocketFactory(factory);
			}
			socket = connector.createSSLSocket(host, port, connectTimeout, factory, verifySSLCert, handshakeTimeout);
		}
		else
		{
			socket = connector.createSocket(host, port, connectTimeout);
		}

		Connection connection = null;
		try
		{
			// Set before negotiation, so the banner and version reads are bounded by the read
			// timeout too.
			socket.setSoTimeout(readTimeout);
			connection = new Connection(socket, host, port, pool);
			if (negotiate && !isKmipPort)
			{
				connection.negotiateVersion();
			}
		}
		catch (IOException e)
		{
			// Any failure after the socket exists closes it, so create never returns or throws
			// with a socket left open.
			socket.close();
			throw e;
		}
		catch (XMLException e)
		{
			socket.close();
			// XML errors during negotiation are wrapped, since IOException is the only checked
			// exception create declares.
			throw new IOException("Version negotiation failed: " + e.getMessage(), e);
		}
		logger.debug("Connected {}", connection.getLogString());
		return connection;
	}

	/**
	 * The VersionRequest goes out first, so a server without a banner is seen at once: the next
	 * message is then the version reply, not a banner.
	 */
	private void negotiateVersion() throws IOException, XMLException
	{
		// This ID is kept to match the version reply below.
		long id = nextRequestID();
		XMLVersionRequest.write(this, id);

		BannerResponseProcessor banner = new BannerResponseProcessor();
		// The banner answers no request, hence no ID to match.
		banner.processResponse(this, null);
		serverVersion = banner.getVersion();

		VersionResponseProcessor reply = new VersionResponseProcessor();
		reply.processResponse(this, Long.toString(id));
		protocolVersion = reply.getProtocolVersion();
		versionString = protocolVersion.getVersionString();
		logger.debug("Protocol version {} on {}", versionString, getLogString());
	}

	public synchronized long nextRequestID()
	{
		// Post-increment: returns the current value, so IDs run 0, 1, 2 and so on per connection.
		return requestID++;
	}

	/**
	 * Numeric address of the configured host.
	 */
	public String getIPAddress()
	{
		return ipAddress;
	}

	public String getLogString()
	{
		return ipAddress + ":" + port + "#" + connectionID;
	}

	public long getConnectionID()
	{
		return connectionID;
	}

	public String getVersionString()
	{
		return versionString;
	}

	public ProtocolVersion getProtocolVersion()
	{
		return protocolVersion;
	}

	public ServerVersion getServerVersion()
	{
		return serverVersion;
	}

	/**
	 * Requests carry no Version element of their own; the version is fixed per connection.
	 */
	public boolean getVersionPerRequest()
	{
		return false;
	}

	public boolean supportsBatch()
	{
		return true;
	}

	public boolean supportsOneShot()
	{
		return true;
	}

	public OutputStream getOutputStream() throws IOException
	{
		return out;
	}

	/**
	 * The same stream as getOutputStream: callers mix both without flushing in between, so one
	 * stream keeps the bytes in order. Large writes bypass its buffer anyway.
	 */
	public OutputStream getRawOutputStream() throws IOException
	{
		return out;
	}

	/**
	 * The socket's own stream. On the XML port, bytes already read into the reply buffer are not
	 * seen through it.
	 */
	public InputStream getInputStream() throws IOException
	{
		return in;
	}

	/**
	 * Reads until startTag ... endTag is in the buffer, drops anything before startTag and returns
	 * the message length including endTag.
	 */
	public int locateResponse(byte[] startTag, byte[] endTag) throws IOException
	{
		// Bytes before startTag are dropped by moving position. Example: with "  <R>ab</R>"
		// buffered, start is at 2, end at 7, and the result is 7 + 4 - 2 = 9.
		position = find(startTag, position);
		// Both indexes refer to the buffer as it is after this find, since compaction moves
		// position along with them.
		int end = find(endTag, position + startTag.length);
		return end + endTag.length - position;
	}

	/**
	 * With strict false the message is looked for only as the next one in the stream: if the next
	 * message starts with another tag, 0 is returned and nothing is consumed.
	 */
	public int locateResponse(byte[] startTag, byte[] endTag, boolean strict) throws IOException
	{
		if (strict)
		{
			return locateResponse(startTag, endTag);
		}
		skipWhitespace();
		if (!startsWith(startTag))
		{
			// Only whitespace was consumed, so a different message stays buffered for the caller.
			return 0;
		}
		int end = find(endTag, position + startTag.length);
		return end + endTag.length - position;
	}

	public byte[] getReadBuffer()
	{
		return readBuffer;
	}

	public int getPosition()
	{
		return position;
	}

	public void skip(int n)
	{
		// Callers pass the length from locateResponse to consume one framed message.
		position += n;
	}

	/**
	 * Copies output of the current data unit: the number of bytes copied, at most len, or 0 at the
	 * end of the unit.
	 */
	public int processData(byte[] output, int offset, int len) throws IOException, InvalidServerResponseException,
			GeneralSecurityException
	{
		return processDataInternal(output, offset, len);
	}

	/**
	 * The output of an encrypt over all versions is framed like any other unit.
	 */
	public int processEncryptAllData(byte[] output, int offset, int len) throws IOException, InvalidServerResponseException,
			GeneralSecurityException
	{
		return processDataInternal(output, offset, len);
	}

	public int processDataInternal(byte[] output, int offset, int len) throws IOException, InvalidServerResponseException,
			GeneralSecurityException
	{
		// Loops over headers until a chunk with bytes is open, so a <Size>0</Size> is passed over.
		while (chunkLeft == 0)
		{
			skipWhitespace();
			if (startsWith(sizeOpenTag))
			{
				int end = find(sizeCloseTag, position);
				// ISO-8859-1 maps each byte to one char, so the digits between the tags decode as
				// is. trim allows whitespace around them.
				String size = new String(readBuffer, position + sizeOpenTag.length, end - position - sizeOpenTag.length, "ISO-8859-1");
				// The chunk's bytes start right after </Size>.
				position = end + sizeCloseTag.length;
				try
				{
					chunkLeft = Integer.parseInt(size.trim());
				}
				catch (NumberFormatException e)
				{
					throw new InvalidServerResponseException("Invalid data size from server: " + size);
				}
				if (chunkLeft < 0)
				{
					throw new InvalidServerResponseException("Invalid data size from server: " + size);
				}
			}
			else if (startsWith(dataCloseTag))
			{
				// chunkLeft is 0 here, so the next call starts reading the headers of the
				// following unit.
				position += dataCloseTag.length;
				return 0;
			}
			else if (startsWith(fatalErrorOpenTag))
			{
				// readDataError returns the block-size and padding exceptions and throws all other
				// errors itself.
				throw readDataError();
			}
			else
			{
				throw new InvalidServerResponseException("Invalid data section from server");
			}
		}
		// At least one fresh byte is read only when nothing is buffered, so a call returns what is
		// at hand rather than waiting for the whole chunk.
		if (position == limit)
		{
			fill(1);
		}
		// Example: chunkLeft 10, len 4 and 20 bytes buffered give 4, then 4, then 2, and the next
		// call reads a new header.
		int n = Math.min(Math.min(len, chunkLeft), limit - position);
		System.arraycopy(readBuffer, position, output, offset, n);
		position += n;
		chunkLeft -= n;
		return n;
	}

	/**
	 * Reads one unit per entry, in order, and replaces each entry with an array of the exact result
	 * length. Returns the number of bytes read.
	 */
	public int processDataBulkInternal(byte[][] output) throws IOException, InvalidServerResponseException, GeneralSecurityException
	{
		byte[] chunk = new byte[4096];
		int total = 0;
		for (int i = 0; i < output.length; i++)
		{
			// The entry's current length only sizes the first buffer; its contents are replaced.
			ByteArrayOutputStream unit = new ByteArrayOutputStream(output[i] == null ? 32 : output[i].length);
			int n;
			// Ends when processDataInternal returns 0, i.e. once the unit's </Data> has been
			// consumed.
			while ((n = processDataInternal(chunk, 0, chunk.length)) > 0)
			{
				unit.write(chunk, 0, n);
			}
			output[i] = unit.toByteArray();
			total += output[i].length;
		}
		return total;
	}

	/**
	 * &lt;FatalError&gt;code&lt;/FatalError&gt;&lt;ErrorString&gt;text&lt;/ErrorString&gt; in place of
	 * output, mapped onto the exceptions the cipher code expects.
	 */
	private GeneralSecurityException readDataError() throws IOException, InvalidServerResponseException
	{
		int end = find(fatalErrorCloseTag, position);
		// The code is the trimmed text between the FatalError tags.
		String code = new String(readBuffer, position + fatalErrorOpenTag.length, end - position - fatalErrorOpenTag.length, "ISO-8859-1")
				.trim();
		position = end + fatalErrorCloseTag.length;
		String text = null;
		skipWhitespace();
		// ErrorString is optional. Without it, text stays null and becomes the exception message.
		if (startsWith(errorStringOpenTag))
		{
			end = find(errorStringCloseTag, position);
			text = new String(readBuffer, position + errorStringOpenTag.length, end - position - errorStringOpenTag.length, "ISO-8859-1");
			position = end + errorStringCloseTag.length;
		}
		// A code that is not a number keeps -1 and ends in InvalidServerResponseException.
		int error = -1;
		try
		{
			error = Integer.parseInt(code);
		}
		catch (NumberFormatException e)
		{
			// not a known code
		}
		// Codes 50 and 51 are returned for the caller to throw. Every other code throws here; e.g.
		// code 7 with text x gives the message "7: x".
		if (error == ERROR_BLOCK_SIZE)
		{
			return new IllegalBlockSizeException(text);
		}
		if (error == ERROR_PADDING)
		{
			return new NoSuchPaddingException(text);
		}
		throw new InvalidServerResponseException(code + ": " + text);
	}

	/**
	 * Index of tag at or after from (not before the position), reading more as needed. Reading may
	 * move the unconsumed bytes to the start of the buffer, so the index holds for the buffer as it
	 * is on return.
	 */
	private int find(byte[] tag, int from) throws IOException
	{
		// searched is an offset from position, not an index, so it stays valid when fill moves the
		// bytes to the buffer start.
		int searched = from - position;
		while (true)
		{
			// The bound keeps each comparison inside the bytes read so far.
			for (int i = position + searched; i + tag.length <= limit; i++)
			{
				int j = 0;
				while (j < tag.length && readBuffer[i + j] == tag[j])
				{
					j++;
				}
				if (j == tag.length)
				{
					return i;
				}
			}
			// A match can start only after the offsets already tried. Example: with 10 unconsumed
			// bytes and a 7-byte tag, offsets 0 to 3 are done and the next pass starts at 4.
			searched = Math.max(searched, limit - position - tag.length + 1);
			// Asks for one byte more than is buffered, so each pass blocks for new input rather
			// than rescanning the same bytes.
			fill(limit - position + 1);
		}
	}

	/**
	 * Reads only as far as the bytes still match, so a mismatch never waits for more input.
	 */
	private boolean startsWith(byte[] tag) throws IOException
	{
		for (int i = 0; i < tag.length; i++)
		{
			// Asks only for the bytes compared so far, so a mismatch on the first byte returns
			// after reading one byte.
			fill(i + 1);
			if (readBuffer[position + i] != tag[i])
			{
				return false;
			}
		}
		return true;
	}

	private void skipWhitespace() throws IOException
	{
		while (true)
		{
			// Blocks for the next byte; the end of the stream throws EOFException from fill.
			fill(1);
			byte b = readBuffer[position];
			if (b != ' ' && b != '\n' && b != '\r' && b != '\t')
			{
				return;
			}
			position++;
		}
	}

	/**
	 * Reads until at least n unconsumed bytes are buffered. A read timeout surfaces as
	 * SocketTimeoutException; the end of the stream closes the connection.
	 */
	private void fill(int n) throws IOException
	{
		if (limit - position >= n)
		{
			return;
		}
		// The buffer is reorganised only when n bytes cannot fit after position.
		if (position + n > readBuffer.length)
		{
			// A request over half the buffer grows it to twice its size, or to n if larger.
			// Otherwise the unconsumed bytes move down in place. Example: 8192 bytes, position
			// 8000, limit 8100, n 200: the 100 bytes move to 0..99.
			byte[] target = n > readBuffer.length / 2 ? new byte[Math.max(readBuffer.length * 2, n)] : readBuffer;
			System.arraycopy(readBuffer, position, target, 0, limit - position);
			readBuffer = target;
			limit -= position;
			position = 0;
		}
		while (limit - position < n)
		{
			// Reads into all the free space, so more than n bytes may arrive; the extra stays
			// buffered for later calls.
			int read = in.read(readBuffer, limit, readBuffer.length - limit);
			if (read < 0)
			{
				// Closed first, so isClosed reports it after the EOFException.
				close();
				throw new EOFException("Connection closed by server " + getLogString());
			}
			limit += read;
		}
	}

	public boolean getBatch()
	{
		return batch;
	}

	public void setBatch(boolean batch)
	{
		this.batch = batch;
	}

	public Object getCipher()
	{
		return cipher;
	}

	public void setCipher(Object cipher)
	{
		this.cipher = cipher;
	}

	/**
	 * Nothing reads the IV back, so it is not kept.
	 */
	public void setIV(byte[] iv)
	{
	}

	/**
	 * Ends an open batch on the wire; the server does not answer it.
	 */
	public void closeBatch() throws IOException
	{
		if (batch)
		{
			XMLRequest.writeBatchEnd(out);
			out.flush();
			batch = false;
			// cipher belongs to the batch just ended, so it is cleared with it.
			cipher = null;
		}
	}

	ConnectionPool getConnectionPool()
	{
		return pool;
	}

	/**
	 * Nothing reads the flag back, so it is not kept.
	 */
	void setIsAssigned(boolean assigned)
	{
	}

	long lastUsedTime()
	{
		return lastUsed;
	}

	void setLastUsed(Date date)
	{
		lastUsed = date.getTime();
	}

	public void close()
	{
		// Only the first call closes the socket; later calls do nothing.
		if (!closed)
		{
			closed = true;
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				logger.debug("Error closing {}: {}", getLogString(), e.getMessage());
			}
		}
	}

	public boolean isClosed()
	{
		// Also true if the socket was closed without going through close.
		return closed || socket.isClosed();
	}
}
