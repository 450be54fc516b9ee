/*
 * Holds an NAEKey together with a Calendar time stamp so the pair can be serialized into the
 * persistent key cache. The key constructor stamps the creation time, and setTimeStamp replaces
 * it.
 */
package com.dalberex.internal.cache;

import com.dalberex.security.nae.NAEKey;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Cache object which encapsulates data that should persist to disk cache
 * 
 * 
 */
public class NAECachedKey implements java.io.Serializable {

	/**
	 * Set to the current time at construction, so the no-argument constructor also carries a
	 * creation-time stamp.
	 */
	Calendar calendar = Calendar.getInstance();
	NAEKey key = null;

	public NAECachedKey () {

	}

	public NAECachedKey ( NAEKey key ) {
		this.key = key;
		calendar.setTimeInMillis( System.currentTimeMillis ());
	}

	public NAEKey getKey() {
		return key;
	}

	public long getTimeStamp() {
		return calendar.getTimeInMillis();
	}

	/**
	 * Swaps in a fresh Calendar instead of changing the existing one.
	 */
	public void setTimeStamp( long millis ) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( millis );
		this.calendar = calendar;
	}

	public void setKey ( NAEKey key ) {
		this.key = key;
	}

}
