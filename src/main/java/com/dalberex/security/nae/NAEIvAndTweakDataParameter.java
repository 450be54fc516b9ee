/*
 * Extends the IV spec with tweak data and a tweak algorithm name, and checks the tweak data only
 * when no tweak algorithm is given. NAEFPECipher reads both values through the getters when it is
 * initialised.
 */
package com.dalberex.security.nae;

import javax.crypto.spec.IvParameterSpec;

public class NAEIvAndTweakDataParameter extends NAEIvParameterSpec
{
	private String tweakData;
	private String tweakAlgorithm;
	public String get_tweakData() {
		return tweakData;
	}

	public void set_tweakData(String _tweakData) {
		this.tweakData = _tweakData;
	}


	public String get_tweakAlgorithm() {
		return tweakAlgorithm;
	}

	public void set_tweakAlgorithm(String _tweakAlgorithm) {
		this.tweakAlgorithm = _tweakAlgorithm;
	}

	/**
	 * BigInteger also accepts a leading sign, so "-123456789abcdef" passes as well as
	 * "0123456789abcdef", while "0123" fails the length test.
	 */
	private static boolean isValidTweakData(String data) throws NumberFormatException {
		try {
			new java.math.BigInteger(data, 16);
			if (data.length() != 16) throw new NumberFormatException();
			return true;
		} catch( final NumberFormatException ex ) {
			return false;
		}
	}

	public NAEIvAndTweakDataParameter(IvParameterSpec _ivparameterSpec, String _tweakData, String _tweakAlgo)

	{
		super(_ivparameterSpec);
		// Tweak algorithm SHA1 or SHA256: the tweak data is taken as given.
		// No tweak algorithm ("None", empty or null) with tweak data: the tweak data
		// must be of 16 character long HEX encoded format.

		if (_tweakData != null)
		{
			this.tweakData = _tweakData;
		}
		else
		{ 
			this.tweakData = null;
		}

		if(_tweakAlgo != null && (_tweakAlgo.equalsIgnoreCase("SHA1") || _tweakAlgo.equalsIgnoreCase("SHA256") ))
		{
			this.tweakAlgorithm = _tweakAlgo;
		}

		else {

			// Any other algorithm name, such as "MD5", reaches neither branch, so tweakAlgorithm
			// stays null and the tweak data is kept unchecked.
			if (_tweakData != null && (_tweakAlgo == null || _tweakAlgo.equalsIgnoreCase("None") || _tweakAlgo.equals("") ) )
			{
				if (!isValidTweakData(_tweakData))
				{
					// NAEException is unchecked, so callers are not forced to handle bad tweak
					// data.
					throw new com.dalberex.security.nae.NAEException("Tweak Data must be of 16 character long HEX encoded format.");
				}
				else
				{
					this.tweakData = _tweakData;

					this.tweakAlgorithm = _tweakAlgo;
				
				}

			}
		}


	}



	public NAEIvAndTweakDataParameter(String _tweakData, String _tweakAlgo) 
	{	
		// NAEFPECipher treats this empty IV as no IV.
		this(new IvParameterSpec(new byte[0]), _tweakData, _tweakAlgo);
	}

}
