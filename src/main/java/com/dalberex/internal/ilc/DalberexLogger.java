package com.dalberex.internal.ilc;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.NoOpTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Sets up file logging at startup. If the log4j configuration already has appenders other than a
 * lone Console, that configuration is kept as it is.
 */
public final class DalberexLogger {

	public static final Level ALL = Level.ALL;
	public static final Level TRACE = Level.TRACE;
	public static final Level DEBUG = Level.DEBUG;
	public static final Level INFO = Level.INFO;
	public static final Level WARN = Level.WARN;
	public static final Level ERROR = Level.ERROR;
	public static final Level OFF = Level.OFF;
	public static Level logLevel = null;

	public static final String LOG_ROTATION_NONE = "none";
	public static final String LOG_ROTATION_DAILY = "Daily";
	public static final String LOG_ROTATION_WEEKLY = "Weekly";
	public static final String LOG_ROTATION_MONTHLY = "Monthly";
	public static final String LOG_ROTATION_MINUTELY = "Minutely";
	public static final String LOG_ROTATION_SIZE = "Size";

	/**
	 * A null logfilepath leaves logging as configured. logRotation and sBackupIndex must be
	 * non-null, and sSize is read only for Size rotation. Level names match in any case, with
	 * HIGH, MEDIUM, LOW and NONE as aliases for INFO, WARN, ERROR and OFF.
	 */
	public static void initLogging(String logfilepath, String level, String logRotation, String sSize,
			String sBackupIndex, String logGMT, String additionalOptionsFile) {

		// Get Logfile path
		if (logfilepath == null) {
			// noop
			return;
		}

		LoggerContext lc = (LoggerContext) LogManager.getContext(false);
		Configuration config = lc.getConfiguration();
		AbstractConfiguration baseConf = (AbstractConfiguration) config;
		Map<String, Appender> map = baseConf.getRootLogger().getAppenders();
		// if LOG_MaxBackupIndex -1 ,it is being used to represent infinity in log4j
		// note: log4j takes only maxbackupindex in positive integer range
		if (sBackupIndex.equalsIgnoreCase("-1")) {
			// -1 means unlimited backups, so it is replaced by a large positive count because the
			// rollover strategy accepts only positive values.
			sBackupIndex = "99999"; // backupIndex should be infinite (99999 - considering it large number )
		}
		// If Log Appenders list is non-empty from log4j2.xml then use the same configuration
		// Else use KMIP remote-client specific configuration which is already initialized in this method
		if (map != null) {
			boolean manualConfig = false;
			// Only the default Console appender being present (or log4j's own default
			// configuration, whose console appender is "DefaultConsole-n") counts as unconfigured,
			// so the file appender is built here.
			if (map.size() == 1 && (map.containsKey("Console") || config instanceof DefaultConfiguration)) {
				// If only Console is available then use KMIP remot-clinet specific configuration
				manualConfig = true;
			} else if (map.size() == 0) {
				// If log appenders list hiis empty then use KMIP remot-clinet specific configuration
				manualConfig = true;
			} else if (map.size() >= 1) {
				// If log appenders has list of appenders
                // use the log4j2.xml configuration
                // User is expected to framme the appender cofiguration in log4j2.xml,
                // as per his need of log rotation, logging pattern etc... and we will use the sane
				return;
			}
			if (!manualConfig) {
				// If any of the configuration from log4j2.xml, then return the call
				return;
			}
		}

		//check if sBackupIndex is integer value 
		if (!isValidInteger(sBackupIndex)) {
			// Logging is left unconfigured rather than started with an unusable backup count.
			System.err.println("Invalid value given for Log_MaxBackupIndex.Failed to initialize logging");
			return;
		}

		// create log layout
		Layout layout = null;

		// create pattern layout
		String pattern = null;

		// Only "yes", in any case, adds the GMT offset to each timestamp. Null or any other value
		// gives local time with no offset.
		if ((logGMT != null) && (logGMT.equalsIgnoreCase("yes"))) {
			// when GMT is Yes
			pattern = "%d{MM-dd-yyyy HH:mm:ss:SSS 'GMT'Z} [%t] %-5level %logger{36} - %M: %msg%n";
		} else {
			// default
			pattern = "%d{MM-dd-yyyy HH:mm:ss.SSS} [%t] %-5level %logger{36} - %M: %msg%n";
		}
		layout = PatternLayout.createLayout(pattern, null, config, null, null, true, false, null, null);
		TimeBasedTriggeringPolicy timeBasedTriggeringPolicy = null;
		SizeBasedTriggeringPolicy sizeBasedTriggeringPolicy = null;
		RollingFileAppender rFileAppender = null;

		// create rolover strategy with LOG_MaxBackupIndex value
		DefaultRolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(sBackupIndex, "1", null, "-1", null, true,
				baseConf);
		// Backups are numbered from 1 up to sBackupIndex, and the same strategy serves both size
		// and time rotation.
		if (logRotation.equalsIgnoreCase(LOG_ROTATION_SIZE)) {
			// if LOG_SIZE is in kb or mb
			if (sSize.endsWith("k") || sSize.endsWith("m")) {
				// Adds the unit letter the size parser expects, e.g. "10m" becomes "10mb" and "5K"
				// becomes "5KB". Other values pass through unchanged.
				sSize = sSize.concat("b");
			} else if (sSize.endsWith("K") || sSize.endsWith("M")) {
				sSize = sSize.concat("B");
			}
			// create triggering policy with Size and Range
			sizeBasedTriggeringPolicy = SizeBasedTriggeringPolicy.createPolicy(sSize);
			// Rolled files get a numeric suffix, e.g. app.log.1, app.log.2.
			String LOG_FILE_COUNTER = logfilepath + ".%i";
			// create appender with size based rollover
			rFileAppender = RollingFileAppender.createAppender(logfilepath, LOG_FILE_COUNTER, "true",
					"main-app-log-file-appender", "true", null, "true", sizeBasedTriggeringPolicy, strategy, layout, null,
					null, null, null, null);
		} else {
			// Any rotation value not matched below, including "none", leaves both the pattern and
			// the time policy null: the file then never rolls.
			String fileNamePattern = null;

			if (logRotation.equalsIgnoreCase(LOG_ROTATION_MONTHLY)) {
				// logName.MM-YYYY
				fileNamePattern = logfilepath + ".%d{MM-yyy}";
				// Interval 1 counts in the smallest unit of the date pattern, and modulate true
				// aligns each rollover to a unit boundary.
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true");
			} else if (logRotation.equalsIgnoreCase(LOG_ROTATION_DAILY)) {
				// logName.MM-DD-YYYY
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true");
				fileNamePattern = logfilepath + ".%d{MM-dd-yyyy}";
			} else if (logRotation.equalsIgnoreCase(LOG_ROTATION_WEEKLY)) {
				// logName.WW-YYYY
				fileNamePattern = logfilepath + ".%d{ww-yyyy}";
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true");
			} else if (logRotation.equalsIgnoreCase(LOG_ROTATION_MINUTELY)) {
				System.out.println("Minute based %d{MM-dd-yyyy}-%i.log");
				// logName-YYYY-MM-DD_HH-MM
				fileNamePattern = logfilepath + "-%d{yyyy-MM-dd_HH-mm}";
				// Minutely files use a dash, not a dot, between the log name and the date.
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true");
			}

			// create rolling logger with provided fileNamePattern,TriggeringPolicy and
			// Strategy
			rFileAppender = RollingFileAppender.createAppender(logfilepath, fileNamePattern != null ? fileNamePattern : logfilepath + ".%i", "true",
					"main-app-log-file-appender", "true", null, "true", timeBasedTriggeringPolicy != null ? timeBasedTriggeringPolicy : NoOpTriggeringPolicy.createPolicy(), strategy, layout, null,
					null, null, null, null);
		}

		// A null level turns logging off. An unrecognised name leaves logLevel at its previous
		// value.
		if (level == null) {
			logLevel = OFF;
		} else if (level.toUpperCase().equals("ALL")) {
			logLevel = ALL;
		} else if (level.toUpperCase().equals("TRACE")) {
			logLevel = TRACE;
		} else if (level.toUpperCase().equals("DEBUG")) {
			logLevel = DEBUG;
		} else if (level.toUpperCase().equals("HIGH") || level.toUpperCase().equals("INFO")) {
			logLevel = INFO;
		} else if (level.toUpperCase().equals("MEDIUM") || level.toUpperCase().equals("WARN")) {
			logLevel = WARN;
		} else if (level.toUpperCase().equals("LOW") || level.toUpperCase().equals("ERROR")) {
			logLevel = ERROR;
		} else if (level.toUpperCase().equals("NONE") || level.toUpperCase().equals("OFF")) {
			logLevel = OFF;
		}

		// start the file appender
		if (rFileAppender != null) {
			// The appender is started before it is registered, so it can write as soon as the
			// loggers are updated.
			rFileAppender.start();
			// add appender to configuration
			config.addAppender(rFileAppender);

			// create logger level configuration with additivity false and log level debug
			AppenderRef ref = AppenderRef.createAppenderRef("File", null, null);
			AppenderRef[] refs = new AppenderRef[] { ref };
			LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.DEBUG, "org.apache.logging.log4j", "true",
					refs, null, config, null);
			// add file appender to logger configutartion
			loggerConfig.addAppender(rFileAppender, null, null);
			// add logger configuration to the confoguration
			config.addLogger("org.apache.logging.log4j", loggerConfig);
			// update logger context with the changes new configuration 
			lc.updateLoggers();

			// The root logger also gets the file appender, filtered at logLevel.
			baseConf.getRootLogger().addAppender(rFileAppender, logLevel, null);
		}
		// set the ROOT logger level
		baseConf.getRootLogger().setLevel(logLevel);
		// as the log is configured ConsoleAppender should be removed from root-logger
		for (String console : map.keySet())
			baseConf.getRootLogger().removeAppender(console);
		// loggers made before this call take up the new level
		lc.updateLoggers();
	}

	/**
	 * True only for text that parseInt accepts, so null, empty, blank or out-of-int-range values
	 * fail.
	 */
	private static boolean isValidInteger(String sBackupIndex) {
		try {
			Integer.parseInt(sBackupIndex);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
} // End of DalberexLogger class
