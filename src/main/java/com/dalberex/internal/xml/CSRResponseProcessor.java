/*
 * Reads a CSRCreateResponse from the connection and keeps its CSRData text for getCsrData.
 * processResponse locates the response and, when one is found, parses it and validates the header
 * in a fixed order: fatal error, non-fatal error, transaction ID, Success. It then requires
 * CSRData to be present. Each exception on the way, from parsing, validation or missing data,
 * reaches the caller as an NAEException carrying only the message.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class CSRResponseProcessor extends AbstractResponseProcessor {

  private static final byte[] csrStart = toBytes("<CSRCreateResponse>");

  private static final byte[] csrEnd = toBytes("</CSRCreateResponse>");

  private String csrData;

  private static final Logger logger = LogManager.getLogger(CSRResponseProcessor.class);

  public CSRResponseProcessor() throws XMLException {
    super();
    responseStart = csrStart;
    responseEnd = csrEnd;
  }

  @Override
  public void processResponse(Connection conn, String requestID) throws NAEException {

    logger.entry();
    logger.info("processing the response from the server");
    try {

      // locate the response
      int responseLen = conn.locateResponse(responseStart, responseEnd, false);
      logger.info("got response length: " + responseLen);
      // When no response is found nothing is parsed, so on a fresh processor CSRData is absent and
      // the null check below fails.
      if(responseLen > 0) { // server supports csr
        this.processHeader(conn.getReadBuffer(), // read the response
            conn.getPosition(), responseLen, requestID, conn.getVersionPerRequest());
        conn.skip(responseLen);
      }
      // get data from the response
      csrData = extractCsrData();
      // This NullPointerException is caught just below and turned into an NAEException with this
      // message.
      if(csrData == null) throw new NullPointerException("CSR data cannot be null");

    } catch(Exception e) { // catch all exceptions thrown
      logger.error("got exception", e);
      // Only the message survives; the original exception is logged here with its stack trace but
      // not chained.
      throw new NAEException(e.getMessage());
    }

    logger.exit("processing is done");

  }

  private String extractCsrData() {
    if(doesElementExist("CSRData")) {
      return getValue("CSRData");
    }

    return null;
  }

  /**
   * Unlike the base version, it never checks Version, ignoring versionExpected, and runs no
   * processHeader hook after validation.
   */
  @Override
  public void processHeader(byte[] request, int offset, int length, String requestId,
      boolean versionExpected) throws IOException, XMLException, FatalErrorFromServerException,
      InvalidServerResponseException, NonFatalErrorFromServerException {

    logger.entry();
    logger.info("processing header");

    try {
      parser.parse(new ByteArrayInputStream(request, offset, length), this);
    } catch(SAXException e) {
      logger.error("got exception", e);
      throw new XMLException(e);
    }

    // check if header is valid
    validateHeader(requestId);
    logger.exit("header processing done");
  }

  private void validateHeader(String requestId) throws FatalErrorFromServerException,
  InvalidServerResponseException, NonFatalErrorFromServerException {

    // Order matters when several apply: a FatalError wins over a NonFatalError, and both are
    // reported before a wrong ID or a bad Success.
    checkFatalError();
    checkNonFatalError();
    checkRequestId(requestId);
    checkSuccess();

  }

  private void checkSuccess() throws InvalidServerResponseException {

    if(doesElementExist("Success")) {
      // Only the exact strings "true" and "false" pass; "false" is accepted, so a failed operation
      // is not reported here.
      if((!"true".equals(getValue("Success")))
          && (!"false".equals(getValue("Success")))) {
        throw new InvalidServerResponseException(
        "Expected true or false as <Success> value ");
      }
    } else {
      throw new InvalidServerResponseException(
      "Missing <Success> element");

    }
  }

  private void checkRequestId(String requestId) throws InvalidServerResponseException {

    if(doesElementExist("ID")) {

      // requestId must be non-null since equals is called on it.
      if(!requestId.equals(getValue("ID"))) {
        throw new InvalidServerResponseException(
            "Invalid transaction ID in server response. Expected:"
            + requestId + "Received: "
            + getValue("ID"));
      }

    } else {
      throw new InvalidServerResponseException(
      "Missing transaction ID version");
    }

  }

  private void checkFatalError() throws FatalErrorFromServerException {

    String errorMessage = null;
    if(doesElementExist("ErrorString")) {
      errorMessage = getValue("ErrorString");
    }

    if(doesElementExist("FatalError")) {
      String errorString = getValue("FatalError");

      if(errorMessage != null) {
        errorString = errorString + ": " + errorMessage;
      }
      throw new FatalErrorFromServerException(errorString);
    }

  }

  private void checkNonFatalError() throws NonFatalErrorFromServerException {

    String errorMessage = null;
    if(doesElementExist("ErrorString")) {
      errorMessage = getValue("ErrorString");
    }

    if(doesElementExist("NonFatalError")) {
      String errorString = getValue("NonFatalError");
      // Without ErrorString the message ends in ": null", unlike checkFatalError, which omits the
      // suffix.
      throw new NonFatalErrorFromServerException(errorString + ": "
          + errorMessage);
    }

  }

  private static byte[] toBytes(String value) {
    return DalberexProvider.toByteArray(value);
  }

  public String getCsrData() {
    return csrData;
  }
}
