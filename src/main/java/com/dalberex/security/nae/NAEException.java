/*
 * Pairs an unchecked exception message with a numeric error code and a fatal flag for errors
 * raised while talking to a server. Constructors that take a cause copy the code from the cause's
 * error value. They mark the error fatal for fatal server errors and invalid server responses, or
 * copy both values from a wrapped NAEException. The cause is kept in its own field rather than
 * passed to the superclass, and the printStackTrace overrides print its trace after this one.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.NonFatalErrorFromServerException;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NAEException extends IllegalStateException {

	/**
	 * Compares versions as strings, so "1.8" and "17" both sort at or after "1.4" ('7' follows
	 * '.') and give true; a missing property gives false.
	 */
	static final boolean javaSpecAtLeast14 = (System.getProperty("java.specification.version") != null && 
			System.getProperty("java.specification.version").compareTo("1.4") >= 0);
	static final boolean isAixVm = System.getProperty("java.vm.info") != null &&
	System.getProperty("java.vm.info").indexOf("AIX") >= 0;

	private static final Logger logger = LogManager.getLogger(NAEException.class);

	/**
	 * Stays 0 unless setErrorCode or a cause of one of the recognised types supplies a value.
	 */
	private int errorCode = 0;
	private boolean fatalError = false;
	private Throwable originalCause = null;

	NAEException() {
		super();
		logger.throwing(this);
	}

	public NAEException(String msg) {
		super(msg);
		logger.throwing(this);
	}

	/**
	 * A null cause fails with NullPointerException at getMessage before anything is stored.
	 */
	NAEException(Exception cause) {
		super(cause.getMessage());		
		originalCause = cause;
		// Any cause type not tested below leaves code 0 and non-fatal, though it is still kept as
		// the original cause.
		if(cause instanceof NonFatalErrorFromServerException) {
			setErrorCode(((NonFatalErrorFromServerException)cause).getError());
		} else if(cause instanceof FatalErrorFromServerException) {
			setErrorCode(((FatalErrorFromServerException)cause).getError());
			setFatalError();
		} else if(cause instanceof NAEException) {
			setErrorCode(((NAEException)cause).getErrorCode());
			if(((NAEException)cause).getFatalError()) {
				setFatalError();
			}
		} else if(cause instanceof InvalidServerResponseException) {
			setErrorCode(((InvalidServerResponseException)cause).getError());
			setFatalError();
		}
		logger.throwing(this);
	}

	NAEException(String msg, Exception cause) {
		// For msg "Decrypt failed." and a cause message "timeout" this gives "Decrypt failed.
		// Cause: timeout".
		super(msg + " Cause: " + cause.getMessage());
		originalCause = cause;
		// Code and fatal flag are taken as in the one-argument constructor.
		if(cause instanceof NonFatalErrorFromServerException) {
			setErrorCode(((NonFatalErrorFromServerException)cause).getError());
		} else if(cause instanceof FatalErrorFromServerException) {
			setErrorCode(((FatalErrorFromServerException)cause).getError());
			setFatalError();
		} else if(cause instanceof NAEException) {
			setErrorCode(((NAEException)cause).getErrorCode());
			if(((NAEException)cause).getFatalError()) {
				setFatalError();
			}
		} else if(cause instanceof InvalidServerResponseException) {
			setErrorCode(((InvalidServerResponseException)cause).getError());
			setFatalError();
		}
		logger.throwing(this);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The flag can only be raised; nothing in this class clears it once set.
	 */
	public void setFatalError() {
		fatalError = true;
	}

	public boolean getFatalError() {
		return fatalError;
	}

	public void setOriginalCause(Throwable cause) {
		originalCause = cause;
	}

	public Throwable getOriginalCause() {
		return originalCause;
	}

	@Override
	public void printStackTrace() {
		// Prints to System.err, the same stream the superclass uses, so both traces appear
		// together.
		super.printStackTrace();
		if (originalCause != null) {
			System.err.println("Original cause:");
			originalCause.printStackTrace();
		}

	}

	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (originalCause != null) {
			s.println("Original cause:");
			originalCause.printStackTrace(s);
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (originalCause != null) {
			s.println("Original cause:");
			originalCause.printStackTrace(s);
		}
	}


	/**
	 * Always throws, so callers still need their own return or throw after the call where the
	 * compiler checks paths.
	 */
	public static void throwChainedException(Exception cause) {
		throw new NAEException(cause);
	}

	public static void throwChainedException(String msg, Exception cause) {
		throw new NAEException(msg, cause);
	}
}
