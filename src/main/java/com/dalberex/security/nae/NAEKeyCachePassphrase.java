package com.dalberex.security.nae;

/**
 * An interface user may implement to supply the passphrase to be used in
 * creating key specs for key caching.
 *
 */
public interface NAEKeyCachePassphrase {
  /**
   * Return the password to be used in creating the key specs. 
   * @param session the associated session
   * @return the passphrase to use for these key specs
   */
  public char[] getPassphrase(NAESessionInterface session);
}
