/*
 * Checked exception for errors reported by the native FIPS library. A decimal error-code string is
 * turned into a message through a fixed table, and each instance is logged through the logger's
 * throwing call when created.
 */
package com.dalberex.internal.fips;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FipsException extends Exception {
	/**
	 * Keys are the code strings "1" to "20", so "5" maps to "Invalid key size.".
	 */
	static Hashtable messages = new Hashtable();

	private static final Logger logger = LogManager.getLogger( FipsException.class );

	static {
		messages.put("1","Dynamic Memory seems to be finished.");
		messages.put("2","Output Buffer is smaller then expected.");
		messages.put("3","Invalid padding.");
		messages.put("4","Local FIPS crypto generic error.");
		messages.put("5","Invalid key size.");
		messages.put("6","Invalid parameters.");
		messages.put("7","Supplied IV length is incorrect.");
		messages.put("8","Data Size is not a multiple of block size.");
		messages.put("9","Incorrect key type.");
		messages.put("10","Missing parameters.");
		messages.put("11","Unsupported key size.");
		messages.put("12","Algorithm is not supported in FIPS mode.");
		messages.put("13","Generic crypto error.");
		messages.put("14","Library is not initialized properly.");
		messages.put("15","Key Generation failed.");
		messages.put("16","Invalid or missing algorithm.");
		messages.put("17","Unsupported algorithm.");
		messages.put("18","Initilaizing FIPS mode in library failed.");
		messages.put("19","pthread_init failed.");
		messages.put("20","pthread_destroy failed");
	}

	/**
	 * An unknown code yields null, since Hashtable.get returns null for absent keys. A null code
	 * makes Hashtable throw NullPointerException, which the catch turns into "Unknown FIPS
	 * error.".
	 */
	public static String getMessage(String ec) {
		String message = null;

		try {
			message = (String) messages.get(ec);
		} catch (Exception ex) {
			message =  "Unknown FIPS error.";
		}
		return message;
	}

	public FipsException(String ec) {
		super(getMessage(ec));
		logger.throwing(this);
	}
}
