/*
 * Checked exception for a missing or invalid configuration value, such as an unset
 * persistent-cache passphrase. Both constructors log the new instance through the logger's
 * throwing call.
 */
package com.dalberex.internal.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class InvalidConfigValueException extends Exception {
	private static final Logger logger = LogManager
			.getLogger( InvalidConfigValueException.class );
	public InvalidConfigValueException() {
		super();
		logger.throwing(this);
	}
	public InvalidConfigValueException(String message) {
		super(message);
		logger.throwing(this);
	}
}
