/*
 * Recognises the AuthResponse element by setting the base processor's start and end markers. The
 * no-argument processHeader is empty, so nothing beyond the base class's checks is read from the
 * reply.
 */
package com.dalberex.internal.xml;

import com.dalberex.security.nae.DalberexProvider;

/**
 * Handles the <AuthResponse> to an AuthRequest. A refused login comes as a FatalError, which the
 * base class throws.
 */
public class AuthResponseProcessor extends AbstractResponseProcessor {

  private static final byte[] authStart = DalberexProvider.toByteArray("<AuthResponse>");

  private static final byte[] authEnd = DalberexProvider.toByteArray("</AuthResponse>");

  public AuthResponseProcessor() throws XMLException {
    super();
    responseStart = authStart;
    responseEnd = authEnd;
  }

  @Override
  protected void processHeader() {
  }
}
