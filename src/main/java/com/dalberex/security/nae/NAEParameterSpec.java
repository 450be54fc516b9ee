package com.dalberex.security.nae;

import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This object holds the information about the key to generate via
 * NAEKeyGenerator or to retrieve via NAESecretKeyFactory.
 * 
 *
 */
public class NAEParameterSpec implements AlgorithmParameterSpec {

  /**
   * -1 means no explicit key length is given.
   */
  int keyLength;
  KeyName keyName;
  NAESessionInterface session;
  boolean exportable;
  boolean deletable;
  boolean versioned;
  NAEPermission[] permissions;
  CustomAttributes attributes;
  KMIPAttributes kmipAttributes;
  KMIPAttributes kmipExtraAttributes;
  /**
   * True only for the two KMIP constructors.
   */
  boolean usesKmip = false;

  private static final Logger logger = LogManager.getLogger(NAEParameterSpec.class);

  static {
    // Registers the provider when this class loads, and only if no provider of that name is
    // installed, so an existing registration is kept.
    if (null == Security.getProvider("DalberexProvider")) {
      Security.addProvider(new com.dalberex.security.nae.DalberexProvider());
    }
  }
  
  
  /**
   * Constructs a spec that is not exportable, not deletable
   * and has the default key length (-1).
   * @param name the name of the key
   */
  public NAEParameterSpec(String name) {
    // Every shorter constructor ends in the full one below, with versioned false and attributes,
    // session and permissions null unless given.
    this(name, false, false, -1);
  }

  /**
   * Constructs a spec with the default key length (-1).
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   */
  public NAEParameterSpec(String name, boolean exportable,
                          boolean deletable) {
    this(name, exportable, deletable, -1);
  }

  /**
   * Constructs a spec without a session.
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param length the length of the key
   */
  public NAEParameterSpec(String name, boolean exportable,
      boolean deletable, int length) {
    this(name, exportable, deletable, length, null);
  }

  /**
   * Constructs a spec with the default key length (-1).
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param session the NAESessionInterface to use in creating this key
   */
  public NAEParameterSpec(String name, boolean exportable,
                          boolean deletable, NAESessionInterface session) {
     this(name, exportable, deletable, -1, session);
  }

  /**
   * Constructs a spec without permissions.
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param length the length of the key
   * @param session the NAESessionInterface to use in creating this key
   */
  public NAEParameterSpec(String name, boolean exportable,
                          boolean deletable, int length,
                          NAESessionInterface session) {
    this(name, exportable, deletable, length, session, null);
  }

  /**
   * Constructs a spec for a key that is not versioned.
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param length the length of the key
   * @param attrs the collection of custom attributes to attach to the key
   * @param session the NAESessionInterface to use in creating this key
   */
  public NAEParameterSpec(String name, boolean exportable,
      boolean deletable, int length,
      CustomAttributes attrs,
      NAESessionInterface session) {
    this(name, exportable, deletable, false, length, attrs, session, null);
  }

  
  /**
   * Constructs a spec without permissions.
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param isVersioned whether the key is versioned or not
   * @param length the length of the key
   * @param attrs the collection of custom attributes to attach to the key
   * @param session the NAESessionInterface to use in creating this key
   */
  public NAEParameterSpec(String name, boolean exportable,
      boolean deletable, boolean isVersioned, int length,
      CustomAttributes attrs,
      NAESessionInterface session) {
    this(name, exportable, deletable, isVersioned, length, attrs, session, null);
  }

  /**
   * Constructs a spec with the default key length (-1).
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param session the NAESessionInterface to use in creating this key
   * @param permissions a list of permissions to be set for this key
   */
  public NAEParameterSpec(String name, boolean exportable,
                          boolean deletable, 
                          NAESessionInterface session,
                          NAEPermission[] permissions) {
     this(name, exportable, deletable, -1, session, permissions);
  }

  /**
   * Constructs a spec for a key that is not versioned and has no custom attributes.
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param length the length of the key
   * @param session the NAESessionInterface to use in creating this key
   * @param permissions a list of permissions to be set for this key
   */
  public NAEParameterSpec(String name, boolean exportable,
                          boolean deletable, int length,
                          NAESessionInterface session,
                          NAEPermission[] permissions) {
    this(name, exportable, deletable, false, length, null, session, permissions);
  }

  /**
   * Constructs a spec for a key that is not versioned.
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param length the length of the key
   * @param attrs the collection of custom attributes to attach to the key
   * @param session the NAESessionInterface to use in creating this key
   * @param permissions a list of permissions to be set for this key
   */
  public NAEParameterSpec(String name, boolean exportable,
      boolean deletable, int length,
      CustomAttributes attrs,
      NAESessionInterface session,
      NAEPermission[] permissions) {
    this(name, exportable, deletable, false, length, attrs, session, permissions);
  }

  /**
   * Constructs a spec.
   * @param name the name of the key
   * @param exportable whether the key is exportable
   * @param deletable whether the key is deletable
   * @param isVersioned whether the key is versioned or not
   * @param length the length of the key; must be positive or -1, otherwise an
   * IllegalArgumentException is thrown
   * @param attrs the collection of custom attributes to attach to the key
   * @param session the NAESessionInterface to use in creating this key
   * @param permissions a list of permissions to be set for this key; an
   * IllegalArgumentException is thrown if an element is null
   */
  public NAEParameterSpec(String name, boolean exportable,
      boolean deletable, boolean isVersioned, int length,
      CustomAttributes attrs,
      NAESessionInterface session,
      NAEPermission[] permissions) {
    // Rejects 0 and every negative except -1. For example, 256 and -1 pass, while 0 and -5 throw.
    if (length <= 0 && length != -1) {
    	logger.error("Invalid length: {}", new Object[]{Integer.valueOf(length)});
      throw new IllegalArgumentException("Invalid length: " + length);
    }
    this.keyLength = length;
    this.keyName = new KeyName(name);
    this.session = session;
    this.exportable = exportable;
    this.deletable = deletable;
    this.versioned = isVersioned;
   
    this.attributes = attrs;
    // Null permissions leave the field null. A non-null array is checked in full before copying,
    // so one null element rejects it; a null at index 2 reports "Element 2".
    if (permissions != null) {
      for (int i = 0; i < permissions.length; i++) {
        if (permissions[i] == null) {
        	logger.error("Element {} in array of NAEPermission(s) is null", new Object[]{Integer.valueOf(i)});
          throw new IllegalArgumentException("Element "+ i +
          " in array of NAEPermission(s) is null");
        }
      }
      // The array is copied, so later changes to the caller's array do not reach this spec. The
      // NAEPermission objects themselves are shared.
      this.permissions = new NAEPermission[permissions.length];
      System.arraycopy(permissions, 0, this.permissions, 0, permissions.length);
    }
  }
  
  /**
   * The KMIP constructors skip the length and permission checks of the path above. Exportable,
   * deletable and versioned stay false, and attributes stays null.
   */
  public NAEParameterSpec(String name, int length, KMIPAttributes kmipAttrs, KMIPSession session) {
    this.keyLength = length;
    this.keyName = new KeyName(name);
    // The KMIPSession is stored in the same session field as an NAE session.
    this.session = session;
    this.kmipAttributes = kmipAttrs;
    usesKmip = true;
	}
  
  public NAEParameterSpec(String name, int length, NAEPermission[] perms, KMIPAttributes kmipAttrs, KMIPSession session) {
    this.keyLength = length;
    this.keyName = new KeyName(name);
    this.session = session;
    this.kmipAttributes = kmipAttrs;
    // perms must be non-null here. The array is copied, but its elements are not checked for null.
    this.permissions = new NAEPermission[perms.length];
    System.arraycopy(perms, 0, this.permissions, 0, perms.length);
    usesKmip = true;
	}
}
