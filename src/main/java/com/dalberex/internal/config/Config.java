/*
 * Loads the client settings into public static fields once, when the class is first used. The
 * static block finds the properties source, load parses and checks every setting, and then the log
 * is started from the Log_* settings. NAE_IP is parsed first because it fixes
 * s_loadBalancersNumber, which tiers() uses to pad every per-tier list. Protocol must be parsed
 * before the key-cache settings, because keyCache reads the first tier's protocol. A missing file,
 * a bad number or a bad yes/no value stops class initialization with an IllegalStateException.
 */
package com.dalberex.internal.config;

import com.dalberex.internal.ilc.DalberexLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The settings, read once from DalberexProvider.properties on the class path, or from the file
 * named by the system property com.dalberex.config. Per-tier settings hold one entry per tier:
 * tiers are separated by '|' and the hosts of one tier by ','; a single value applies to every
 * tier. Loading ends by starting the log.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Config {

	private static final Logger logger = LogManager.getLogger(Config.class);

	// These are the values that keyCache gives to s_keyCacheEnabled and a_keyCacheEnabled.
	public static final int KEY_CACHE_DISABLED = 0;
	public static final int KEY_CACHE_ENABLED = 1;
	public static final int KEY_CACHE_ENABLED_TCP_OK = 2;

	// Holds one list of host names per tier, in NAE_IP order. Its length always equals
	// s_loadBalancersNumber.
	public static Vector[] s_IP;
	public static int s_loadBalancersNumber;
	public static Vector s_port;
	public static Vector s_kmip_port;
	// Holds one Integer per tier: 0 for tcp and 1 for ssl.
	public static Vector s_protocol;
	public static Vector s_sizeOfPool;
	public static Vector s_connectTimeout;
	public static Vector s_connectReadTimeout;
	public static Vector s_connectIdleTimeout;
	public static Vector s_connectRetryInterval;
	public static Vector s_connectRetryTimeout;
	public static int s_maxServerRetryPeriod;
	public static String s_lbalg;
	public static boolean s_usePersistentConn;
	public static boolean s_verifySSLCert;
	public static long s_handshakeTimeout;
	public static Vector s_clientCertAlias;
	public static Vector s_clientCertPass;
	public static Vector s_keyStoreLocation;
	public static Vector s_keyStorePass;
	public static Vector s_edgeSecureName;
	public static boolean s_isCredentialsObsfuscationEnabled;
	public static boolean s_isPassphraseObsfuscationEnabled;
	public static long s_clusterSynchronizationDelay;

	public static int s_keyCacheEnabled;
	public static int a_keyCacheEnabled;
	public static long s_keyCacheExpiry;
	public static String Key_non_exportable_policy;
	public static boolean s_persistCacheEnabled;
	public static String s_persistCacheDirectory;
	public static int s_persistCacheMaxSize;
	public static long s_persistCacheExpiryKeys;
	public static String s_JCEProvider;
	public static boolean s_fipsMode;

	public static String s_publicKeyGenSuffix;
	public static String s_privateKeyGenSuffix;

	static {
		Properties props = new Properties();
		String file = System.getProperty("com.dalberex.config");
		// try-with-resources closes whichever stream is opened. getResourceAsStream returns null
		// rather than throwing when the resource is absent, which is why the null check follows.
		try (InputStream in = file != null ? new FileInputStream(file)
				: Config.class.getResourceAsStream("/DalberexProvider.properties")) {
			if (in == null)
				throw new InvalidConfigValueException("DalberexProvider.properties not found on the class path");
			props.load(in);
			load(props);
		} catch (IOException | InvalidConfigValueException e) {
			logger.error("Cannot load the configuration: {}", e.getMessage());
			// The error is wrapped in an unchecked exception because a static initializer cannot
			// throw checked ones, so the class fails to initialize.
			throw new IllegalStateException("Cannot load the configuration: " + e.getMessage(), e);
		}
		// A missing or blank Log_File passes null to initLogging. Logging starts only after load,
		// so a warning from keyCache is issued before initLogging runs.
		String logFile = props.getProperty("Log_File", "").trim();
		DalberexLogger.initLogging(logFile.isEmpty() ? null : logFile, get(props, "Log_Level", "INFO"),
				get(props, "Log_Rotation", "Daily"), get(props, "Log_Size_Limit", "10m"),
				get(props, "Log_MaxBackupIndex", "-1"), get(props, "Log_GMT", "no"), null);
		logger.info("Configuration loaded from {}", file != null ? file : "DalberexProvider.properties");
	}

	private Config() {
	}

	/**
	 * Sets every field from the properties.
	 */
	static void load(Properties p) throws InvalidConfigValueException {
		// The split limit of -1 keeps empty trailing tiers. So "a|" gives two tiers, and the
		// second is rejected below because it names no server.
		String[] tiers = get(p, "NAE_IP", "").split("\\|", -1);
		if (tiers.length == 1 && tiers[0].trim().isEmpty())
			throw new InvalidConfigValueException("NAE_IP must name at least one server");
		s_loadBalancersNumber = tiers.length;
		s_IP = new Vector[tiers.length];
		for (int i = 0; i < tiers.length; i++) {
			s_IP[i] = new Vector();
			// Blank host entries are skipped, so "a, ,b" gives [a, b].
			for (String host : tiers[i].split(","))
				if (!host.trim().isEmpty())
					s_IP[i].add(host.trim());
			if (s_IP[i].isEmpty())
				throw new InvalidConfigValueException("NAE_IP: tier " + (i + 1) + " names no server");
		}
		s_port = intTiers(p, "NAE_Port", "9000");
		// The empty default gives an empty list, so KMIP_Port stays empty unless it is set.
		s_kmip_port = intTiers(p, "KMIP_Port", "");
		s_protocol = new Vector();
		// tiers pads the list to the tier count, so "ssl" with three tiers gives [1, 1, 1].
		// Matching is case-insensitive.
		for (Object proto : tiers(p, "Protocol", "tcp")) {
			if ("tcp".equalsIgnoreCase((String) proto))
				s_protocol.add(Integer.valueOf(0));
			else if ("ssl".equalsIgnoreCase((String) proto))
				s_protocol.add(Integer.valueOf(1));
			else
				throw new InvalidConfigValueException("Protocol must be tcp or ssl: " + proto);
		}
		if (s_protocol.isEmpty())
			throw new InvalidConfigValueException("Protocol must be tcp or ssl");
		s_verifySSLCert = bool(p, "Verify_SSL_Certificate", "no");
		s_handshakeTimeout = number(p, "SSL_Handshake_Timeout", "0");
		s_clientCertAlias = tiers(p, "Client_Cert_Alias", "");
		s_clientCertPass = tiers(p, "Client_Cert_Passphrase", "");
		s_keyStoreLocation = tiers(p, "Key_Store_Location", "");
		s_keyStorePass = tiers(p, "Key_Store_Password", "");
		s_edgeSecureName = tiers(p, "Edge_Secure_Name", "");
		s_isCredentialsObsfuscationEnabled = bool(p, "Credentials_Obfuscation", "no");
		s_isPassphraseObsfuscationEnabled = bool(p, "Passphrase_Obfuscation", "no");

		s_sizeOfPool = intTiers(p, "Connection_Pool_Size", "50");
		s_connectTimeout = intTiers(p, "Connection_Timeout", "10000");
		s_connectReadTimeout = intTiers(p, "Connection_Read_Timeout", "30000");
		s_connectIdleTimeout = intTiers(p, "Connection_Idle_Timeout", "600000");
		s_connectRetryInterval = intTiers(p, "Connection_Retry_Interval", "60000");
		s_connectRetryTimeout = intTiers(p, "Unreachable_Server_Retry_Timeout", "5000");
		s_maxServerRetryPeriod = (int) number(p, "Maximum_Server_Retry_Period", "0");
		s_lbalg = get(p, "Load_Balancing_Algorithm", "round-robin");
		if (!s_lbalg.equalsIgnoreCase("round-robin") && !s_lbalg.equalsIgnoreCase("random"))
			throw new InvalidConfigValueException("Load_Balancing_Algorithm must be round-robin or random: " + s_lbalg);
		s_usePersistentConn = bool(p, "Use_Persistent_Connections", "yes");
		s_clusterSynchronizationDelay = number(p, "Cluster_Synchronization_Delay", "0");

		// This must come after Protocol is parsed, because keyCache reads s_protocol.
		s_keyCacheEnabled = keyCache(p, "Symmetric_Key_Cache_Enabled");
		a_keyCacheEnabled = keyCache(p, "Asymmetric_Key_Cache_Enabled");
		s_keyCacheExpiry = number(p, "Symmetric_Key_Cache_Expiry", "0");
		Key_non_exportable_policy = get(p, "Key_non_exportable_policy", "no");
		s_persistCacheEnabled = bool(p, "Persistent_Cache_Enabled", "no");
		s_persistCacheDirectory = get(p, "Persistent_Cache_Directory", "");
		s_persistCacheMaxSize = (int) number(p, "Persistent_Cache_Max_Size", "100");
		s_persistCacheExpiryKeys = number(p, "Persistent_Cache_Expiry_Keys", "0");
		s_JCEProvider = get(p, "JCE_Provider", "SunJCE");
		s_fipsMode = bool(p, "FIPS_Mode", "no");

		s_publicKeyGenSuffix = get(p, "Public_Key_Suffix", "");
		s_privateKeyGenSuffix = get(p, "Private_Key_Suffix", "");
	}

	// Returns the trimmed value, or dflt when the setting is missing or blank.
	private static String get(Properties p, String name, String dflt) {
		String v = p.getProperty(name);
		return v == null || v.trim().isEmpty() ? dflt : v.trim();
	}

	/**
	 * One value per tier, padded to the number of tiers with the last value given. An empty
	 * setting gives an empty list.
	 */
	private static Vector tiers(Properties p, String name, String dflt) {
		Vector v = new Vector();
		String value = get(p, name, dflt);
		if (value.isEmpty())
			return v;
		for (String s : value.split("\\|", -1))
			v.add(s.trim());
		// For example, with three tiers "100|200" gives [100, 200, 200]. Values beyond the tier
		// count are all kept, since the loop only adds.
		while (v.size() < s_loadBalancersNumber)
			v.add(v.lastElement());
		return v;
	}

	private static Vector intTiers(Properties p, String name, String dflt) throws InvalidConfigValueException {
		Vector v = tiers(p, name, dflt);
		// Each padded String is replaced in place by an Integer. A non-number such as "10s" throws
		// InvalidConfigValueException naming the setting.
		for (int i = 0; i < v.size(); i++)
			v.set(i, Integer.valueOf((int) parse(name, (String) v.get(i))));
		return v;
	}

	private static long number(Properties p, String name, String dflt) throws InvalidConfigValueException {
		return parse(name, get(p, name, dflt));
	}

	private static long parse(String name, String value) throws InvalidConfigValueException {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new InvalidConfigValueException(name + " must be a number: " + value);
		}
	}

	private static boolean bool(Properties p, String name, String dflt) throws InvalidConfigValueException {
		// Case-insensitive, so "YES" and "No" are accepted but "true" and "1" are not.
		String v = get(p, name, dflt);
		if (v.equalsIgnoreCase("yes"))
			return true;
		if (v.equalsIgnoreCase("no"))
			return false;
		throw new InvalidConfigValueException(name + " must be yes or no: " + v);
	}

	/**
	 * no, yes or tcp_ok. "yes" allows caching over TLS only, so it is turned off when the first
	 * tier speaks plain TCP.
	 */
	private static int keyCache(Properties p, String name) throws InvalidConfigValueException {
		// tcp_ok is checked first because bool would reject it. Any other value must then be yes
		// or no, and bool reads the same property again.
		String v = get(p, name, "no");
		if (v.equalsIgnoreCase("tcp_ok"))
			return KEY_CACHE_ENABLED_TCP_OK;
		if (!bool(p, name, "no"))
			return KEY_CACHE_DISABLED;
		// Only the first tier's protocol is checked, so with Protocol=ssl|tcp a yes stays enabled.
		if (((Integer) s_protocol.get(0)).intValue() == 0) {
			logger.warn("{}=yes needs Protocol=ssl; key caching is off", name);
			return KEY_CACHE_DISABLED;
		}
		return KEY_CACHE_ENABLED;
	}
}
