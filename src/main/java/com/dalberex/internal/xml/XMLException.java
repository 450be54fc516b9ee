package com.dalberex.internal.xml;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The base exception for the XML package.
 */
public class XMLException extends Exception {

   private final static Logger logger = LogManager
         .getLogger(XMLException.class);

   /**
    * Keeps track of any underlying cause of the XMLException being
    * thrown.
    */
   private Throwable cause = null;

   /**
    * Basic constructor with no String message.
    */
   public XMLException() {
      // Every construction is logged as thrown, even if the instance is never thrown.
      logger.throwing(this);
   }

   /**
    * Basic constructor with a String message.
    */
   public XMLException(String msg) {
      super(msg);
      logger.throwing(this);
   }

   /**
    * Constructor with an underlying cause and a String message.
    */
   public XMLException(Throwable cause, String msg) {
      // cause must not be null. Example: msg "" and cause message "bad" give " caused by: bad".
      super(msg+" caused by: "+cause.getMessage());
      // Kept in a private field rather than passed to super, so getCause() returns null. The
      // printStackTrace overrides print it instead.
      this.cause = cause;
      logger.throwing(this);
   }

   /**
    * This method allows this class to create exceptions that contain
    * the cause of another exception that was thrown.
    */
   public XMLException(Throwable e) {
      // processHeader uses this form to wrap SAX failures.
      this(e, "");
   }

   /**
    * Prints the stack trace of this exception.  If there was an
    * underlying cause captured, that stack trace is printed too.
    */
   @Override
   public void printStackTrace() {
      super.printStackTrace();

      // The cause's trace follows this one, after an "Original cause:" line.
      if (cause != null) {
         System.err.println("Original cause:");
         cause.printStackTrace();
      }
   }

   @Override
   public void printStackTrace(PrintStream s) {
      super.printStackTrace(s);

      if (cause != null) {
         s.println("Original cause:");
         cause.printStackTrace(s);
      }
   }

   @Override
   public void printStackTrace(PrintWriter s) {
      super.printStackTrace(s);

      if (cause != null) {
         s.println("Original cause:");
         cause.printStackTrace(s);
      }
   }
}
