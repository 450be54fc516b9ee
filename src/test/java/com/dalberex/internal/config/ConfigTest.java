/*
 * Tests Config.load on Properties built in each test, and tests the log file named in a config
 * written once before all tests.
 */
package com.dalberex.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.testsupport.StandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loading the settings file: per-tier lists, bad values, and the log file. */
class ConfigTest
{
	private static Path log;

	@BeforeAll
	static void writeConfig() throws Exception
	{
		log = Files.createTempDirectory("dalberex-log").resolve("lib.log");
		// Both settings go into the config written once before the tests; the log test then reads
		// the file named here.
		StandIn.writeConfig("Log_File=" + log, "Log_Level=DEBUG");
	}

	@Test
	void logFileSettingWritesTheLibraryLogThere() throws Exception
	{
		assertTrue(Files.readString(log).contains("Configuration loaded"));
	}

	@Test
	void perTierListsArePaddedToTheTiers() throws Exception
	{
		Properties p = new Properties();
		// A bar separates tiers and commas separate the hosts of one tier, giving two tiers here.
		p.setProperty("NAE_IP", "127.0.0.1, localhost | 127.0.0.2");
		p.setProperty("NAE_Port", "9000|9100");
		p.setProperty("Protocol", "ssl");
		Config.load(p);
		assertEquals(2, Config.s_loadBalancersNumber);
		assertEquals(List.of("127.0.0.1", "localhost"), Config.s_IP[0]);
		assertEquals(List.of("127.0.0.2"), Config.s_IP[1]);
		assertEquals(List.of(9000, 9100), Config.s_port);
		// "ssl" is held as 1 for each tier; the single protocol value and the default pool size of
		// 50 are repeated for both tiers.
		assertEquals(List.of(1, 1), Config.s_protocol);
		assertEquals(List.of(50, 50), Config.s_sizeOfPool);
		assertTrue(Config.s_clientCertAlias.isEmpty());
	}

	@Test
	void badValuesAreRefused()
	{
		for (String[] bad : new String[][] { { "NAE_Port", "90x" }, { "Protocol", "udp" },
				{ "Load_Balancing_Algorithm", "fastest" }, { "Use_Persistent_Connections", "maybe" },
				{ "NAE_IP", "127.0.0.1||127.0.0.2" } })
		{
			Properties p = new Properties();
			p.setProperty("NAE_IP", "127.0.0.1");
			// NAE_IP always has a valid value, so each load fails only on the one bad key; an
			// empty tier between two bars also counts as bad.
			p.setProperty(bad[0], bad[1]);
			assertThrows(InvalidConfigValueException.class, () -> Config.load(p), bad[0]);
		}
	}
}
