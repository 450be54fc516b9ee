package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.xml.sax.SAXException;

/**
 * Encapsulates the processing of a CertificateSignResponse  message from
 * the DataSecure server, using SAX to parse the XML.
 */
public class CSRSigningResponseProcessor extends AbstractResponseProcessor {

   /**
    * Start and end tags that locateResponse uses to find this message in the read buffer; the
    * constructor installs them as responseStart and responseEnd.
    */
   private final static byte[] signResponseStartTag = toBytes("<CertificateSignResponse>");

   private final static byte[] signResponseEndTag = toBytes("</CertificateSignResponse>");

   private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(CSRResponseProcessor.class);

    private String certificateSignData;

   /**
    * Only sets the tags; the parser and the element lookups come from AbstractResponseProcessor.
    */
   public CSRSigningResponseProcessor() throws XMLException {

      this.responseStart = signResponseStartTag;
      this.responseEnd   = signResponseEndTag;

   }

   /**
    * Performs XML parsing of the response message and populates
    * object fields.
    *
    * @param   conn   Connection to read the message from
    * @param   requestID   transaction ID to ensure processing of
    *        proper message
    */
   @Override
   public void processResponse(Connection conn, String requestID) throws NAEException {
       logger.entry();
       logger.debug("processing the response from the server");
       try {
           // The return value is the byte length of the located message. Only a positive length is
           // parsed and skipped; otherwise the CertificateData lookup below runs without a fresh
           // parse.
           int responseLen = conn.locateResponse(responseStart, responseEnd, false);
           logger.debug("got response length: " + responseLen);
           if (responseLen > 0) {
               processHeader(conn.getReadBuffer(), conn.getPosition(), responseLen,requestID,conn.getVersionPerRequest());
               // The buffer is advanced only after the header parsed and validated, so a failing
               // response is not skipped.
               conn.skip(responseLen);
           }
           this.certificateSignData = extractCertificateData();
           // A response without CertificateData counts as a failure. The NullPointerException is
           // caught just below and rewrapped like any other error.
           if (this.certificateSignData==null){
               throw new NullPointerException("Certificate signing data cannot be null");
           }
       } catch (Exception e) {
           // Every failure, including server error exceptions, becomes an NAEException carrying
           // only the message. The cause is logged here but not chained.
           logger.error("got exception" , e);
           throw new NAEException(e.getMessage());

       }
       logger.exit("processing is done");
   }

   private String extractCertificateData() {
       // Returns null when the element is absent, which processResponse turns into an error.
       return doesElementExist("CertificateData")?getValue("CertificateData"):null;
   }

   /**
    * Processes the header by using the SAX parser.
    *
    * @param   request   byte array containing the request.
    * @param   offset    offset in the <code>request</code> to start
    *            reading from.
    * @param   len     number of bytes to process.
    * @param   requestId the request id to be validated with response.
    * @param     versionExpected    A boolean value indicating whether versioning info is
    *           expected in the Header
    * @exception IOException If an I/O error has occurred
    * @exception XMLException If parsing fails.
    */
   @Override
public void processHeader(byte[] request, int offset, int len, String requestId, boolean versionExpected)
            throws IOException, XMLException, FatalErrorFromServerException,
            InvalidServerResponseException, NonFatalErrorFromServerException {
        logger.entry();
        logger.debug("processing header");
        try {
            // Parses only len bytes starting at offset. This object is the SAX handler, so
            // doesElementExist and getValue see the parsed elements afterwards.
            parser.parse(new ByteArrayInputStream(request, offset, len), this);
        } catch (SAXException e) {
            logger.debug("got exception", e);
            throw new XMLException(e);
        }

        // Validation reads the parsed elements, so it must follow the parse.
        validateResponse(requestId);

        logger.exit("header processing done");
    }

    /**
     * Server errors are checked first, so an error response raises its Fatal or NonFatal exception
     * even if its ID or Success element is missing.
     */
    private void validateResponse(String requestId) throws FatalErrorFromServerException,
            InvalidServerResponseException, NonFatalErrorFromServerException {
        // check for fatal error message.
        checkFatalError();

        // check for non-fatal error message.
        checkNonFatalError();

        checkRequestId(requestId);

        checkSuccess();
    }

   private void checkSuccess() throws InvalidServerResponseException {
       if (doesElementExist("Success")) {
                // Success must be literally "true" or "false". Both values pass this check, so a
                // false result is not rejected here.
                if (!"true".equals(getValue("Success")) && !"false".equals(getValue("Success"))) {
                    throw new InvalidServerResponseException("Expected true or false" +
                        " as <Success> value ");
                }
            } else {
                throw new InvalidServerResponseException("Missing <Success> element");
            }
      }

   private void checkRequestId(String requestId) throws InvalidServerResponseException {
       // check that the returned ID matches the request ID.
       if (doesElementExist("ID")) {
           // requestId must not be null, or equals throws.
           if (!requestId.equals(getValue("ID"))) {
               throw new InvalidServerResponseException("Invalid transaction ID in " + "server response. Expected:"
                           + requestId + "Received: " + getValue("ID"));
           }
       } else {
           throw new InvalidServerResponseException("Missing transaction ID version");
       }
       }

    private void checkFatalError() throws FatalErrorFromServerException {
        String errorMessage = null;
        if (doesElementExist("ErrorString")) {
            errorMessage = getValue("ErrorString");
        }
        if (doesElementExist("FatalError")) {
            String errorString = getValue("FatalError");
            // Example: FatalError "12" and ErrorString "bad key" give "12: bad key", from which
            // the exception parses code 12.
            if (errorMessage != null) {
                errorString += ": " + errorMessage;
            }
            throw new FatalErrorFromServerException(errorString);
        }
    }

    private void checkNonFatalError() throws NonFatalErrorFromServerException {
        String errorMessage = null;
        if (doesElementExist("ErrorString")) {
            errorMessage = getValue("ErrorString");
        }
        if (doesElementExist("NonFatalError")) {
            // Example: NonFatalError "7" and ErrorString "busy" give "7: busy", so the exception's
            // code is 7.
            String errorString = getValue("NonFatalError");
            throw new NonFatalErrorFromServerException(errorString + ": " + errorMessage);
        }
    }

    /**
    *
    * @return the certificate data from the response
    */
   public String getCertificateSignData() {
      return certificateSignData;
   }

   /**
    * Utility for converting Strings to bytes.
    *
    * @param   value    the String value
    * @return   <code>value</code> as bytes
    */

   private static byte[] toBytes(String value) {

      return DalberexProvider.toByteArray(value);

   }


}
