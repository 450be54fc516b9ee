package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A class used to describe the parameters used for cryptographic operations.
 * 
 * <code>
 * 
 * struct cryptographicParameters {
 * 	BlockCipherMode,		// Attribute	Encrypt, Decrypt
 * 	PaddingMethod,			// Attribute	Encrypt, Decrypt
 * 	HashingAlgorithm,		// Attribute
 * 	KeyRoleType			// Attribute
 * }
 * 
 * </code>
 * 
 */
public class CryptographicParameters extends TTLVStructure implements TTLVEncoder {

  /**
   * Each member is optional, and a null member is left out of the encoding.
   */
  BlockCipher blockCipherMode;
  PaddingMethod paddingMethod;
  HashingAlgorithm hashingAlgorithm;
  KeyRoleType keyRoleType;

  /**
   * Constructor.
   */
  public CryptographicParameters() {
    super();
    setTag(TTLVTag.TagValues.CryptographicParameters);
  }

  /**
   * @param blockCipherMode
   * @param paddingMethod
   * @param hashingAlgorithm
   * @param keyRoleType
   */
  public CryptographicParameters(BlockCipher blockCipherMode, PaddingMethod paddingMethod,
      HashingAlgorithm hashingAlgorithm, KeyRoleType keyRoleType) {
    this();
    this.blockCipherMode = blockCipherMode;
    this.paddingMethod = paddingMethod;
    this.hashingAlgorithm = hashingAlgorithm;
    this.keyRoleType = keyRoleType;
  }

  /**
   * @return the blockCipherMode
   */
  public BlockCipher getBlockCipherMode() {
    return blockCipherMode;
  }

  /**
   * @param blockCipherMode the blockCipherMode to set
   */
  public void setBlockCipherMode(BlockCipher blockCipherMode) {
    this.blockCipherMode = blockCipherMode;
  }

  /**
   * @param blockCipherMode the blockCipherMode to set
   */
  public void setBlockCipher(BlockCipher blockCipherMode) {
    // This is the same field that setBlockCipherMode sets, so both names change blockCipherMode.
    this.blockCipherMode = blockCipherMode;
  }

  /**
   * @return the paddingMethod
   */
  public PaddingMethod getPaddingMethod() {
    return paddingMethod;
  }

  /**
   * @param paddingMethod the paddingMethod to set
   */
  public void setPaddingMethod(PaddingMethod paddingMethod) {
    this.paddingMethod = paddingMethod;
  }

  /**
   * @return the hashingAlgorithm
   */
  public HashingAlgorithm getHashingAlgorithm() {
    return hashingAlgorithm;
  }

  /**
   * @param hashingAlgorithm the hashingAlgorithm to set
   */
  public void setHashingAlgorithm(HashingAlgorithm hashingAlgorithm) {
    this.hashingAlgorithm = hashingAlgorithm;
  }

  /**
   * @return the keyRoleType
   */
  public KeyRoleType getKeyRoleType() {
    return keyRoleType;
  }

  /**
   * @param keyRoleType the keyRoleType to set
   */
  public void setKeyRoleType(KeyRoleType keyRoleType) {
    this.keyRoleType = keyRoleType;
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return the "CryptographicParameters" encoded as a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    // Members are encoded first because their total length has to be written ahead of them.
    ByteArrayOutputStream memberBytes = encodeMembers();
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
    // When every member is null, the length is 0 and an empty sequence is written.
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
    // Members are always written in this fixed order: block cipher mode, padding method, hashing
    // algorithm, then key role type.
    if (blockCipherMode != null) {
      ttlv.write(blockCipherMode.encode());
    }
    if (paddingMethod != null) {
      ttlv.write(paddingMethod.encode());
    }
    if (hashingAlgorithm != null) {
      ttlv.write(hashingAlgorithm.encode());
    }
    if (keyRoleType != null) {
      ttlv.write(keyRoleType.encode());
    }

    // The caller reads the result with toByteArray.
    return memberBytes;
  }
}
