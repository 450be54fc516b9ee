package com.dalberex.internal.xml;

/**
 * Used when a response from the DataSecure server is invalid.
  */
public class InvalidServerResponseException extends XMLException {

    /**
     * Stays -1 unless the message starts with an integer followed by a colon.
     */
    int errorCode = -1;

    /**
     * This method creates an InvalidServerResponseException by extracting
     * the error code from <code>errorString</code>. If this fails,
     * the exception is still meaningful, the error code returned
     * {@link #getError} just won't be.
     */

    public InvalidServerResponseException(String errorString) {
        super(errorString);

        // extract error code from error string
        try {
            if (errorString != null) {
                int colonPos = errorString.indexOf(':');
                // it must be at least 1 char into the string
                if ((colonPos != -1) && (colonPos != 0)) {
                    String codeString = errorString.substring(0,colonPos);
                    errorCode = Integer.parseInt(codeString);
                }
            }
        } catch (Exception e) {
            // Any parse failure falls back to -1 instead of failing construction.
            errorCode = -1;
        }
    }
    /**
     * Returns the error code parsed from the DataSecure server's error string.
     *
     * @return The error code. If the DataSecure server's error string is not parsable
     * then -1 is returned.
     */
    public int getError() {
        return errorCode;
    }
}
