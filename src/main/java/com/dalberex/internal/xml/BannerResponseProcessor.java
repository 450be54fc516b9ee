/*
 * Handles the optional Banner a server may send, with its own header rules. It skips the ID and
 * Success checks, throws only for a FatalError, and logs an unsupported Version without failing.
 * It also keeps a parsed ServerVersion for getVersion.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class BannerResponseProcessor extends AbstractResponseProcessor {

  private static final byte[] bannerStart =
      DalberexProvider.toByteArray("<Banner>");

  private static final byte[] bannerEnd =
      DalberexProvider.toByteArray("</Banner>");

  final String versionKey = "Version";
  final String serverVersionKey = "ServerVersion";
  final String serverTypeKey = "ServerType";
  final String serverNameKey = "ServerName";
  final String authNonceKey = "AuthNonce";

  private static final Logger logger = LogManager.getLogger(BannerResponseProcessor.class);

  ServerVersion serverVersion = null;

  public BannerResponseProcessor() throws XMLException {
    super();
    responseStart = bannerStart;
    responseEnd = bannerEnd;
  }

  /**
   * Replaces the base hook, which throws UnsupportedOperationException.
   */
  @Override
  protected void processHeader() {
  }

  @Override
  public void processResponse(Connection conn, String requestID) throws IOException,
      XMLException {
    // When no banner is found the length is not positive, so nothing is parsed or skipped and
    // serverVersion stays null.
    int responseLen = conn.locateResponse(responseStart, responseEnd, false);
    if(responseLen > 0) { // server supports banners
      this.processHeader(conn.getReadBuffer(), conn.getPosition(), responseLen, requestID,
          conn.getVersionPerRequest());
      conn.skip(responseLen);
    }
  }

  @Override
  protected void processHeader(byte[] request, int offset, int length, String requestID,
      boolean versionExpected) throws IOException, XMLException {

    logger.entry();

    boolean foundError = false;
    boolean isFatalError = false;
    int errorCode = 0;
    String errorMessage = null;

    try {
      parser.parse(new ByteArrayInputStream(request, offset, length), this);
    } catch(SAXException e) {
      throw new XMLException(e);
    }

    if(doesElementExist("ErrorString")) {
      errorMessage = getValue("ErrorString");
    }
    if(doesElementExist("FatalError")) {
      String errorString = getValue("FatalError");
      foundError = true;
      isFatalError = true;
      // ErrorString is appended only when present, unlike the base class, which appends ": null".
      if(errorMessage != null) {
        errorString += ": " + errorMessage;
      }
      throw new FatalErrorFromServerException(errorString);
    }

    // Version is optional here; versionExpected is ignored.
    if(doesElementExist("Version")) {
      try {
        float version = Float.parseFloat(getValue("Version"));
        // Example: "1.0" passes silently, "1.1" logs an error but processing continues, and "abc"
        // throws InvalidServerResponseException.
        if(1.0 != version) {
          logger.error("Banner Message Version: {} not supported.", new Object[] {getValue("Version")});
        }
        logger.debug("Server Version: {}",new Object[] {getValue("Version")});
      } catch(NumberFormatException ex) {

        throw new InvalidServerResponseException("Invalid Banner Version " + getValue("Version"));
      }
    }

    if(doesElementExist("ServerName")) {
      logger.debug("Server Name: {}", new Object[]{getValue("ServerName")});
    }
    if(doesElementExist("ServerVersion")) {
      logger.debug("Server Version: {}", new Object[]{getValue("ServerVersion")});
      try {
        // A NumberFormatException from parsing is rethrown as InvalidServerResponseException
        // naming the raw value.
        this.serverVersion = new ServerVersion(getValue("ServerVersion"));
      } catch(NumberFormatException ex) {

        throw new InvalidServerResponseException("Invalid Banner Version "
            + getValue("ServerVersion"));
      }
    }
    if(doesElementExist("ServerType")) {
      logger.debug("Server Version: {}", new Object[]{getValue("ServerType")});
    }
    if(doesElementExist("AuthNonce")) {
    }

    logger.exit();

  }

  /**
   * Null until a banner with a ServerVersion element has been processed.
   */
  public final ServerVersion getVersion() {
    return this.serverVersion;
  }


}
