/*
 * Drives Connection's result framing against a peer thread on a loopback socket. The peer answers
 * the version handshake and then replays SCRIPT: size-prefixed data units ended by </Data>,
 * followed by fatal errors. The calls in the test must stay in SCRIPT's order, since each one
 * consumes the next part of the stream.
 */
package com.dalberex.internal.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalberex.internal.xml.InvalidServerResponseException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.junit.jupiter.api.Test;

/** Result framing of crypto data units, read from a scripted peer. */
class ConnectionTest
{
	/**
	 * In order, SCRIPT holds: a banner and version reply for the handshake; one unit split over
	 * two Size blocks; a bulk part whose zero Size leaves no element; three fatal errors; and a
	 * bare Data tag with nothing after it.
	 */
	private static final String SCRIPT = "<Banner><Version>1.0</Version><ServerVersion>1.0.0-1</ServerVersion></Banner>"
			+ "<VersionResponse><ID>0</ID><Success>true</Success><Version>1.9</Version></VersionResponse>"
			+ "<Size>3</Size>abc<Size>2</Size>de</Data>\n"
			+ "<Size>1</Size>x</Data>\n<Size>0</Size><Size>2</Size>yz</Data>\n"
			+ "<FatalError>50</FatalError><ErrorString>block</ErrorString>"
			+ "<FatalError>51</FatalError><ErrorString>padding</ErrorString>"
			+ "<FatalError>3</FatalError><ErrorString>other</ErrorString>"
			+ "<Data>";

	@Test
	void unitsAreSplitToTheCallersBufferAndErrorsMapped() throws Exception
	{
		// Port 0 picks a free port, and a backlog of one is enough for the single client.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread peer = new Thread(() -> {
				try (Socket s = listener.accept())
				{
					InputStream in = s.getInputStream();
					StringBuilder request = new StringBuilder();
					// Reads one char per byte until the client's version request is complete, so
					// the reply is never sent ahead of it.
					while (!request.toString().endsWith("</VersionRequest>\n"))
						request.append((char) in.read());
					OutputStream out = s.getOutputStream();
					// ISO_8859_1 maps each char to one byte, so the Size values match byte counts.
					out.write(SCRIPT.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					// Blocks until the client closes, keeping the socket open while the test
					// reads.
					in.read();
				}
				catch (Exception e)
				{
					// the test fails on its own side
				}
			});
			peer.start();
			Connection c = Connection.create("127.0.0.1", listener.getLocalPort(), 0, 5000, 5000, null, null, null, null, true,
					false, 0, null, false);
			byte[] out = new byte[5];
			// Only 2 bytes of "abc" fit. The next call gets the remaining "c" alone and returns 1
			// though 3 bytes were offered, then "de" fills out[3] and out[4].
			assertEquals(2, c.processDataInternal(out, 0, 2));
			assertEquals(1, c.processDataInternal(out, 2, 3));
			assertEquals(2, c.processDataInternal(out, 3, 2));
			// Consumes the </Data> that ends the unit and returns 0, even with room for 4096
			// bytes.
			assertEquals(0, c.processDataInternal(new byte[4096], 0, 4096));
			assertArrayEquals("abcde".getBytes(StandardCharsets.ISO_8859_1), out);

			byte[][] bulk = { new byte[16], new byte[16] };
			c.processDataBulkInternal(bulk);
			// Each 16-byte element is replaced by an array holding exactly its unit: {'x'} and
			// {'y','z'}.
			assertArrayEquals(new byte[][] { { 'x' }, { 'y', 'z' } }, bulk);

			// Error 50 maps to IllegalBlockSizeException and 51 to NoSuchPaddingException. Any
			// other code, like 3, gives InvalidServerResponseException, and so does the trailing
			// Data tag with no Size.
			assertThrows(IllegalBlockSizeException.class, () -> c.processDataInternal(out, 0, 5));
			assertThrows(NoSuchPaddingException.class, () -> c.processDataInternal(out, 0, 5));
			assertThrows(InvalidServerResponseException.class, () -> c.processDataInternal(out, 0, 5));
			assertThrows(InvalidServerResponseException.class, () -> c.processDataInternal(out, 0, 5));
			c.close();
			peer.join();
		}
	}
}
