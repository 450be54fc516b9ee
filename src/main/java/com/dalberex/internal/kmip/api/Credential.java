package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Specifies a credential that consists of a structure with two parts.
 * 
 * Credential <structure> CredentialType #enumeration CredentialValue
 * There is an extension for future types:
 * 
 * Credential <structure> CredentialType #Extension CredentialValue
 * 
 * A Username is a plain text string and is required; a Password is optional.
 * 
 */
public class Credential extends TTLVStructure implements TTLVEncoder {

  /**
   * Defines credential types.
   */
  public static enum CredentialType {

    // Username and password 1 Extensions 0x8XXXXXXX

    /**
     * The username and password credential type.
     */
    UsernameAndPassword("Username and password", 0x00000001L),

    /**
     * The extension credential type.
     */
    Extensions("Extensions", 0x80000000L);

    /**
     * The user friendly name.
     */
    String printName;

    /**
     * The value.
     */
    long value;

    /**
     * Constructor.
     * 
     * @param printName the name to be printed
     * @param value the value
     */
    CredentialType(String printName, long value) {
      this.printName = printName;
      this.value = value;
    }
  }

  /**
   * The type of credential.
   */
  public CredentialType credentialType;

  /**
   * The value of the credential.
   */
  public CredentialValue credentialValue;

  /**
   * Constructor.
   */
  public Credential(String username, String password) throws KMIPValueException {
    super();
    setTag(TTLVTag.TagValues.Credential);
    // Only username-and-password credentials can be built, so the type is fixed here.
    this.credentialType = CredentialType.UsernameAndPassword;
    // Passes on the KMIPValueException that CredentialValue throws for a null username.
    this.credentialValue = new CredentialValue(username, password);
  }

  /**
   * Encode this class instance as a byte array.
   * 
   * @return the bytes of this credential
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    // Members are encoded first because the sequence length has to be written before them.
    ByteArrayOutputStream memberBytes = encodeMembers();
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
    ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
    ttlvStream.write(memberBytes.toByteArray());
    return ttlvByteStream.toByteArray();
  }

  /**
   * Writes the member elements of this structure to a new byte output stream, and returns a byte
   * array.
   * 
   * @return bytes representing the member data elements of this structure
   * @throws IOException if there is a problem writing to a stream
   */
  private ByteArrayOutputStream encodeMembers() throws IOException {
    ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
    TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
    ttlv.writeKMIPTag(TTLVTag.TagValues.CredentialType.getValue());
    ttlv.writeKMIPEnumeration(credentialType.value);
    ttlv.write(credentialValue.encode());
    return (memberBytes);
  }

  /**
   * Holds the username and the optional password that are nested inside the credential.
   */
  private class CredentialValue extends TTLVStructure implements TTLVEncoder {

    /**
     * username is always set after construction. password stays null when none was given.
     */
    Username username = null;
    Password password = null;

    /**
     * Constructor.
     */
    public CredentialValue(String username, String password) throws KMIPValueException {
      super();
      // Username is required, so null is rejected with KMIPValueException rather than encoded.
      if (username == null) {
        throw new KMIPValueException("Username cannot be null");
      } else {
        this.username = new Username(username);
      }
      // Password is optional. A null password leaves the field null, and it is then left out of
      // the encoding.
      if (password != null) {
        this.password = new Password(password);
      }

      setTag(TTLVTag.TagValues.CredentialValue);
    }

    /**
     * Writes the member elements of this structure to a new byte output stream, and returns a byte
     * array.
     * 
     * @return bytes representing the member data elements of this structure
     * @throws IOException if there is a problem writing to a stream
     */
    public ByteArrayOutputStream encodeMembers() throws IOException {
      ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
      TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
      ttlv.write(username.encode());
      // The username is always written before the optional password.
      if (password != null) {
        ttlv.write(password.encode());
      }
      return (memberBytes);
    }

    /**
     * Encode this class instance as a byte array.
     * 
     * @return bytes the credential value
     * @throws IOException if there is a problem writing to a stream
     */
    public byte[] encode() throws IOException {
      // Members are encoded first so that their byte count can be written ahead of them.
      ByteArrayOutputStream memberBytes = encodeMembers();
      ttlvStream.writeKMIPTag(getTag().getValue());
      ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
      ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
      ttlvStream.write(memberBytes.toByteArray());
      return ttlvByteStream.toByteArray();
    }
  }
}
