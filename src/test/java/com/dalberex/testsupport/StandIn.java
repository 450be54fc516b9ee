/*
 * Starts test servers and points the library at them by writing a temporary properties file and
 * setting the com.dalberex.config system property. startXml and startKmip build lists of Key=Value
 * lines. startKmip passes its own lines to startXml ahead of the caller's, so the caller's
 * settings come last and win. writeConfig merges the list over the bundled defaults.
 */
package com.dalberex.testsupport;

import com.dalberex.stub.StandInKeyServer;
import com.dalberex.stub.StandInKmipServer;
import com.dalberex.stub.StandInPki;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: starts stand-in servers and writes the library's properties file for them.
 * Call from @BeforeAll, before any library class loads (Config reads its file once per JVM).
 */
public final class StandIn
{
	/** The TLS stand-in XML server started by the last startKmip. */
	public static StandInKeyServer kmipXml;

	/**
	 * Only static helpers; no instances.
	 */
	private StandIn()
	{
	}

	/**
	 * Starts a stand-in XML server, writes a properties file pointing at it (the shipped defaults,
	 * NAE_IP=127.0.0.1, its port, Protocol tcp|ssl, with TLS the client key store settings,
	 * Unreachable_Server_Retry_Timeout small, a pool of two connections so that a job that does not
	 * give its connection back makes the next jobs fail) with "Key=Value" settings overriding, and
	 * sets com.dalberex.config.
	 */
	public static StandInKeyServer startXml(boolean tls, String... settings) throws IOException
	{
		StandInKeyServer server = StandInKeyServer.start(tls);
		List<String> all = new ArrayList<>();
		all.add("NAE_IP=127.0.0.1");
		all.add("NAE_Port=" + server.getPort());
		all.add("Protocol=" + (tls ? "ssl" : "tcp"));
		all.add("Unreachable_Server_Retry_Timeout=200");
		all.add("Connection_Pool_Size=2");
		if (tls)
		{
			StandInPki pki = StandInPki.get();
			all.add("Key_Store_Location=" + pki.clientKeyStorePath());
			all.add("Key_Store_Password=" + pki.clientKeyStorePassword());
		}
		// Caller settings go after the built-in ones. Because writeConfig drops earlier lines with
		// the same key, a caller can override any of them.
		all.addAll(List.of(settings));
		writeConfig(all.toArray(new String[0]));
		return server;
	}

	/**
	 * Starts a stand-in KMIP server and a TLS stand-in XML server, and writes the properties file
	 * as startXml does, with KMIP_Port and the client certificate (alias and passphrase) set.
	 */
	public static StandInKmipServer startKmip(String... settings) throws IOException
	{
		StandInKmipServer kmip = StandInKmipServer.start();
		List<String> all = new ArrayList<>();
		all.add("KMIP_Port=" + kmip.getPort());
		all.add("Client_Cert_Alias=" + StandInPki.get().clientAlias());
		all.add("Client_Cert_Passphrase=" + StandInPki.get().clientKeyStorePassword());
		all.addAll(List.of(settings));
		// The XML server is kept in kmipXml so tests can reach it, since only the KMIP server is
		// returned.
		kmipXml = startXml(true, all.toArray(new String[0]));
		return kmip;
	}

	/** Writes such a properties file for any settings and sets com.dalberex.config. */
	public static Path writeConfig(String... settings) throws IOException
	{
		String defaults;
		// The bundled defaults must be on the test class path. getResourceAsStream gives null
		// otherwise, and transferTo then throws NullPointerException.
		try (InputStream in = StandIn.class.getResourceAsStream("/DalberexProvider.properties"))
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			// ISO-8859-1 is the charset Properties.load(InputStream) uses, and the file is written
			// back in the same charset, so bytes round-trip unchanged.
			defaults = b.toString(StandardCharsets.ISO_8859_1);
		}
		List<String> lines = new ArrayList<>(List.of(defaults.split("\r?\n")));
		for (String setting : settings)
		{
			// The key keeps its '=', so "NAE_Port=9000" gives "NAE_Port=" and does not remove a
			// line such as "NAE_Port_X=". A repeated key removes the earlier override, so the last
			// one wins. A setting without '=' gives an empty key, which matches every line.
			String key = setting.substring(0, setting.indexOf('=') + 1);
			lines.removeIf(l -> l.startsWith(key));
			lines.add(setting);
		}
		Path file = Files.createTempFile("dalberex", ".properties");
		// The file is removed when the JVM exits.
		file.toFile().deleteOnExit();
		Files.write(file, lines, StandardCharsets.ISO_8859_1);
		// The property is set only after the file is fully written, so it never points at a
		// partial file.
		System.setProperty("com.dalberex.config", file.toString());
		return file;
	}
}
