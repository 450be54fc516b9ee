/*
 * Starts the XML key server through StandIn, runs the example with standard output captured and
 * checks the printed lines.
 */
package com.dalberex.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.stub.StandInKeyServer;
import com.dalberex.testsupport.StandIn;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** The README's example, run against the stand-in. */
class ExampleTest
{
	@Test
	void examplePrintsTheDecryptedText() throws Exception
	{
		StandInKeyServer server = StandIn.startXml(false);
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			Example.main(new String[0]);
		}
		finally
		{
			// Restored before the asserts so failure messages reach the real console; the server
			// also stops if main throws.
			System.setOut(console);
			server.stop();
		}
		assertTrue(out.toString().contains("Decrypted: Hello from the key server"), out.toString());
		// The 64 hex digits are the 32-byte ciphertext of the padded 25-byte text, followed by a
		// line break.
		assertTrue(out.toString().matches("(?s).*Encrypted: [0-9a-f]{64}\\R.*"), out.toString());
	}
}
