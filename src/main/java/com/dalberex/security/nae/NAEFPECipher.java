/*
 * Implements a cipher that validates and stores an IV plus tweak data and tweak algorithm at
 * initialisation, then describes the work as one server operation. initCipherState accepts only
 * NAEIvAndTweakDataParameter or null, or a NAEParameterSpec in wrap mode. It requires any
 * non-empty IV to be 56 bytes, each in 0..9, and records the values in inherited state that
 * getOperations later reads. AESCard10 fixes the algorithm to FPE/AES/CARD10 and sizes output from
 * the projected byte count.
 */
package com.dalberex.security.nae;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NAEFPECipher extends AbstractNAECipher {

	private static final Logger fpeLogger = LogManager.getLogger(NAEFPECipher.class);


	NAEFPECipher(CipherAlgorithm algName) {
		super(algName);
	}


	public NAEFPECipher(String strAlgName) {

		this(new CipherAlgorithm(strAlgName));
	}

	@Override
	void initCipherState(int opmode, Key key, AlgorithmParameterSpec params)
			throws  InvalidAlgorithmParameterException,InvalidKeyException 
	{

		// Wrap mode with a key spec returns at once, leaving IV and tweak state from any earlier
		// initialisation unchanged.
		if(opmode == Cipher.WRAP_MODE && params instanceof NAEParameterSpec){
			return;
		}

		if(params != null &&  !(params instanceof NAEIvAndTweakDataParameter)) {
			fpeLogger.error("Missing NAEIvAndTweakDataParameter");
			throw new InvalidAlgorithmParameterException("IV and TweakDataParameters expected");
		}

		// if params is null then set the IV also as null
		if(params == null) {
			this.setIv(null);
			this.setHexIv(null);

			this.set_TweakAlgorithm(null);
			this.set_TweakData(null);
			return;
		}


		// A missing tweak algorithm is recorded as "None" rather than null.
		this.set_TweakAlgorithm(((NAEIvAndTweakDataParameter)params).get_tweakAlgorithm()!=null ? 
				((NAEIvAndTweakDataParameter)params).get_tweakAlgorithm() : "None");  
		this.set_TweakData(((NAEIvAndTweakDataParameter)params).get_tweakData() !=null ? 
				((NAEIvAndTweakDataParameter)params).get_tweakData() : null); 


		// An empty IV, as built by the tweak-only constructor, means no IV; the tweak values set
		// above still apply.
		if( ((NAEIvAndTweakDataParameter)params).getIV().length == 0 ) {
			this.setIv(null);
			this.setHexIv(null);
			
			return;
		} 
		
		if(checkIVCard10(((NAEIvAndTweakDataParameter)params).getIV()) == false) {
			fpeLogger.error("Hex IV must be of cardinality 10");
			throw new InvalidAlgorithmParameterException("Hex IV must be of cardinality 10");
		}

		this.setIv(((NAEIvAndTweakDataParameter)params).getIV());

		if(params instanceof NAEIvAndTweakDataParameter){
			this.setHexIv((((NAEIvAndTweakDataParameter) params).getHexIV()));
		}
		else {
			this.setHexIv(null);
		}

		// Example: 56 bytes all in 0..9 pass both checks, while 55 such bytes pass the digit check
		// but fail here.
		if(getIv().length != 56){
			fpeLogger.error("Hex IV length must be 56");
			throw new InvalidAlgorithmParameterException("Hex IV length must be 56");
		}

	}

	public boolean checkIVCard10(byte[] _iv){
		// Bytes are signed, so the b < 0 test rejects 0x80 to 0xFF; {3, 9, 0} passes, {10} fails,
		// and an empty array passes.
		for(byte b : _iv){
		    if(b > 9 || b < 0){
		        return false;
		    }
		}
		return true;
	}

	@Override
	protected int engineGetBlockSize() {
		return 16;
	}

	@Override
	protected void engineSetMode(String aesMode) throws NoSuchAlgorithmException {
		if (aesMode == null) {
			throw new IllegalArgumentException("Null padding");
		}
		// Only the exact, case-sensitive name "AES" is accepted; null fails with
		// IllegalArgumentException instead.
		if (!aesMode.equals("AES")) {
			fpeLogger.error("No such algorithm mode: {}", new Object[]{aesMode});
			throw new NoSuchAlgorithmException("No such algorithm mode: " + aesMode);
		}
	}


	private static final CipherAlgorithm card10AlgName = new CipherAlgorithm("FPE/AES/CARD10");

	public static final class AESCard10 extends NAEFPECipher {
		public AESCard10() {
			super(card10AlgName);
		}

		@Override
		protected int engineGetOutputSize( int inputLen ){
			// Narrows the projected byte count for inputLen to int.
			return (int) projectSentBytes(inputLen);
		}



	}


	@Override
	void resetCipher() {
	}


	@Override
	boolean isOpmodeSupported(int count) {

		return true;
	}

	/**
	 * get a list of the operations for this command, if 
	 * Chained operations exist then it will use those
	 */
	@Override
	protected OperationList getOperations(){
		final String classMethod = "getOperations() ";
		fpeLogger.entry();
		// Chained operations, when present, replace the single operation built below.
		if(get_chainedOperations() != null) {
			return get_chainedOperations().getOperations();
		} else {
			OperationList ops = new OperationList();
			Operation op = new Operation(get_opName(), 
					_key.getKeyName(), 
					_key.getV(),
					is_encryptAll(),
					get_algName(),
					get_iv(),
					get_dbColumnIdBytes(),
					false, get_TweakData(), get_TweakAlgorithm());
			fpeLogger.debug(classMethod + is_encryptAll());
			// Only ever sets the header flag; a false encrypt-all flag leaves any earlier setting
			// as it is.
			if(is_encryptAll()){
				this.setEncryptAllHeader(true);
			}

			ops.add(op);
			ops.finish();
			fpeLogger.exit(ops);
			return ops;
		}
	}



}
