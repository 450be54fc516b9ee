/*
 * Recognises the VersionResponse element through the base class's start and end markers, and
 * forces the header check to expect a Version element. The empty no-argument processHeader leaves
 * all value reading to the base class.
 */
package com.dalberex.internal.xml;

import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;

/**
 * Handles the <VersionResponse> to a VersionRequest. Its Version element is the version chosen by
 * the server, available from getProtocolVersion afterwards.
 */
public class VersionResponseProcessor extends AbstractResponseProcessor {

  private static final byte[] versionStart = DalberexProvider.toByteArray("<VersionResponse>");

  private static final byte[] versionEnd = DalberexProvider.toByteArray("</VersionResponse>");

  public VersionResponseProcessor() throws XMLException {
    super();
    responseStart = versionStart;
    responseEnd = versionEnd;
  }

  /**
   * The Version element is required here whatever the connection's per-request setting.
   */
  @Override
  protected void processHeader(byte[] request, int offset, int length, String requestID,
      boolean versionExpected) throws IOException, XMLException {
    // Passes true in place of versionExpected, so the caller's value has no effect for this reply.
    super.processHeader(request, offset, length, requestID, true);
  }

  @Override
  protected void processHeader() {
  }
}
