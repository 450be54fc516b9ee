/*
 * Records an ordered chain of cryptographic operations against named keys and exposes it as a
 * java.security.Key. Each add method checks the seal, builds an Operation from a type, a key name,
 * an algorithm and an optional byte array, and appends it to an OperationList. seal freezes both
 * the list and this object, after which any add throws IllegalStateException.
 */
package com.dalberex.security.nae;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

public class ChainedOperations implements Key {
	
	OperationList operations;
	/**
	 * Marked volatile so that a seal made on one thread is seen by checkNotSealed on other
	 * threads.
	 */
	volatile boolean sealed = false;
	NAESessionInterface session;
	
	public ChainedOperations() {
		this.operations = new OperationList();
	}
	
	/**
	 * Compares the two operation lists through equalsOps, and two chains that both have null lists
	 * are equal. Object.equals is not overridden, so equals still compares identity.
	 */
	public boolean equal(final ChainedOperations other) {
		if (this.operations == null) {
			return other.operations == null;
		}
		return this.operations.equalsOps(other.operations);
	}
	
    
    @Override
    public int hashCode() {
        if (this.operations == null)
            return 0;

        return this.operations.hashCode();
    }
    
    public ChainedOperations(final NAESessionInterface session) {
		this.operations = new OperationList();
		this.session = session;
	}
	
	NAESessionInterface getSession() {
		return this.session;
	}
	
	
	public void addEncrypt(NAEKey key, String algorithm, byte[] iv) {
		checkNotSealed();
		// With a private key the algorithm gets a -REVERSE suffix, so RSA becomes RSA-REVERSE.
		// addDecrypt does the same for public keys.
		if(key instanceof PrivateKey) {
			algorithm += "-REVERSE";
		}		
		this.operations.add(new Operation(encryptType, key.getKeyName(), new AlgorithmElement(algorithm),iv, false));
	}
	private static final OperationType encryptType = new OperationType("ENCRYPT");
	
	public void addDecrypt(NAEKey key, String algorithm, byte[] iv) {
		checkNotSealed();
		if(key instanceof PublicKey) {
			algorithm += "-REVERSE";
		}
		this.operations.add(new Operation(decryptType, key.getKeyName(),new AlgorithmElement(algorithm), iv, false));
	}
	private static final OperationType decryptType = new OperationType("DECRYPT");

	public void addMAC(NAESecretKey key, String algorithm) {
		checkNotSealed();
		this.operations.add(new Operation(macType, key.getKeyName(), new AlgorithmElement(algorithm), null, false));
	}
	private static final OperationType macType = new OperationType("MAC");
	
	private static final int verifySuffixLength = "Verify".length();	
	public void addMACV(NAESecretKey key, String algorithm, byte [] mac) {
		// The expected MAC is required and goes in the same slot that carries the IV for encrypt
		// operations.
		if(mac == null) {
			throw new IllegalArgumentException("Null mac value");
		}
		checkNotSealed();
		// A trailing Verify is removed, so HmacSHA256Verify becomes HmacSHA256; names without it
		// are kept as given.
		if(algorithm.endsWith("Verify")) {
			algorithm = algorithm.substring(0, algorithm.length()-verifySuffixLength);
		}
		this.operations.add(new Operation(macVerifyType, key.getKeyName(), new AlgorithmElement(algorithm), mac, false));
	}
	private static final OperationType macVerifyType = new OperationType("MACV");
	public void addSign(NAEPrivateKey key, String algorithm) {
		checkNotSealed();
		this.operations.add(new Operation(signType, key.getKeyName(), new AlgorithmElement(algorithm),null, false));
	}
	private static final OperationType signType = new OperationType("SIGN");

	
	public void addSignV(NAEPublicKey key, String algorithm, byte [] signature) {
		if(signature == null) {
			throw new IllegalArgumentException("Null signature value");
		}
		checkNotSealed();
		this.operations.add(new Operation(signVerifyType, key.getKeyName(), new AlgorithmElement(algorithm), signature, false));
	}
	private static final OperationType signVerifyType = new OperationType("SIGNV");

	
	public void addSend() {
		checkNotSealed();
		this.operations.addSend();
	}

	/**
	 * The list is sealed first and then the flag is set. After this, every add method, including
	 * addSend, throws.
	 */
	public void seal() {
		this.operations.seal();
		this.sealed = true;
	}

	void checkNotSealed() {
		if(this.sealed) {
			throw new IllegalStateException("Can't add operation to sealed operations");			
		}
	}
	
	public boolean isSealed() {
		return this.sealed;
	}
	
	@Override
	public byte[] getEncoded() {
		// There is no encoded form; the chain is used only through the list returned by
		// getOperations.
		throw new UnsupportedOperationException("This operation is not supported");
	}

	@Override
	public String getFormat() {
		throw new UnsupportedOperationException("This operation is not supported");
	}

	@Override
	public String getAlgorithm() {
		return "CHAIN_OF_CRYPTOGRAPHIC_OPERATIONS";
	}
	
	OperationList getOperations() {
		return this.operations;
	}
}
