package com.dalberex.security.nae;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Information needed to generate a Certificate Signing Request.
 */
public class CSRInformation {
	private String keyName;
	
	private String commonName;
	
	private String countryName;
	
	/**
	 * This map is keyed by the names in validOptionalKeys, or by "DNS" or "IpAddr" followed by an
	 * integer.
	 */
	private Map<String,String> optionalValues;
	
	/**
     *  Keys accepted in the "optionalValues" map (besides DNS/IpAddr keys with a numeric suffix)
     */
	private static final List<String> validOptionalKeys = new ArrayList<String>();
	static{
        validOptionalKeys.add("OrganizationName");
        validOptionalKeys.add("OrganizationUnitName");
        validOptionalKeys.add("Locality");
        validOptionalKeys.add("StateProvinceName");
        validOptionalKeys.add("EmailAddr");
        validOptionalKeys.add("IpAddr");
        validOptionalKeys.add("hostname");
    }

	
	/**
	 * This method is used to create a new instance of Request for the Certificate register/enroll  
	 * 
	 * @param keyName  the name of key
	 * @param commonName the common name of certificate
	 * @param countryName the country name of certificate
	 * 
	 * The client will use this constructor to instantiate 
	 * CSRInformation. If any of the parameters is invalid (null or of zero length)
	 * an exception will be thrown.
	 * 
	 */
	public CSRInformation(String keyName, String commonName, String countryName)  {	
		// Null and blank checks run before the length check, since lengthOf would fail on null.
		checkRequiredFields(keyName,commonName, countryName);
		checkCountryName(countryName);
		this.keyName = keyName;
		this.commonName = commonName;
		this.countryName = countryName;
		this.optionalValues = new HashMap<String, String>();
	}
	
	/**
	 * This method is used to create a new instance of Request for the Certificate register/enroll  
	 * 
	 * @param keyName  the name of key
	 * @param commonName the common name of certificate
	 * @param countryName the country name of certificate
	 * @param optionalValues the aggregate map object with all the optional fields
	 * 
	 * The client will use this constructor to instantiate 
	 * CSRInformation. If any of the parameters is invalid (null or of zero length)
	 * an exception will be thrown. An exception is also thrown if the map is empty
	 * or contains a key that is not supported.
	 * 
	 */
	public CSRInformation(String keyName, String commonName, String countryName, Map<String,String> optionalValues)  {	
		// The three-argument constructor has already validated the required fields and made an
		// empty map.
		this(keyName, commonName, countryName);
		// A null or empty map is rejected before any of its entries are examined.
		checkOptionalValues(optionalValues);
		// This only validates entries. Every key must be known and every value non-blank, or
		// IllegalArgumentException is thrown.
		validateOptionalValues(optionalValues);
		this.keyName = keyName;
		this.commonName = commonName;
		this.countryName = countryName;
		// The caller's map itself is stored, so later changes by the caller, or by
		// setOptionalValue, show through both ways.
		this.optionalValues = optionalValues;
	}
	
	/**
	 * This method is used to create a new instance of Request for the Certificate register/enroll  
	 * 
	 * @param keyName  the name of key
	 * @param commonName the common name of certificate
	 * @param countryName the country name of certificate
	 * @param organizationName the organization name of certificate
	 * @param organizationalUnitName the organizational unit name of certificate
	 * @param locality the locality of certificate
	 * @param stateProvinceName the state province name of certificate
	 * @param emailAddress the email address of certificate
	 * @param host the aggregate map object with ip address/host information
	 * 
	 * The client will use this constructor to instantiate 
	 * CSRInformation. If any of the required parameters is invalid (null or of zero length)
	 * an exception will be thrown. An exception is also thrown if the host map
	 * contains a key that is not supported.
	 * 
	 */
	public CSRInformation(String keyName, String commonName, String countryName, String organizationName,
			String organizationalUnitName, String locality, String stateProvinceName, String emailAddress, Map<String,String> host) {
		this(keyName, commonName, countryName);
		// Blank optional strings are skipped rather than rejected; only the required fields must
		// be non-blank.
		setOptionalFields(organizationName, organizationalUnitName, locality, stateProvinceName, emailAddress, host);
	}

	private void validateOptionalValues(Map<String, String> optionalValues) {

		validateOptionalEntries(optionalValues.entrySet());
	}

	private void validateOptionalEntries(Set<Map.Entry<String,String>> optional){
		for (Map.Entry<String,String> entry : optional) {
			int i = 0;
			// checkKeyValid throws on an unknown key, so by this point i is always 1.
			if(checkKeyValid(entry.getKey())){
				i = 1;
			}
			if(i == 1){
				checkNonEmpty(entry.getValue());
			}

		}
	}

	/**
	 * This returns true or throws; it never returns false. A whitespace-only value counts as
	 * empty.
	 */
	private boolean checkNonEmpty(String value) {
		if(!isNull(value) && !isBlankString(value)) {
			return true;
		}
		throw new IllegalArgumentException("Value can't be of 0 length or null.");
	}

	/**
	 * One or two characters pass. The untrimmed length is used, so " US" is rejected.
	 */
	private void checkCountryName(String countryName) {
		if(lengthOf(countryName) > 2){
			throw new IllegalArgumentException("Country name should be of length 2 characters only");
		}		
	}

	private int lengthOf(String item) {
		return item.length();
	}
	
	

	private void setOptionalFields(String organizationName,
			String organizationalUnitName, String locality,
			String stateProvinceName, String emailAddress, Map<String, String> host) {
		if(!isBlank(organizationName)){
			setOptionalValue("OrganizationName", organizationName);
		}
		if(!isBlank(organizationalUnitName)){
			setOptionalValue("OrganizationUnitName", organizationalUnitName);
		}
		if(!isBlank(locality)){
			setOptionalValue("Locality", locality);
		}
		if(!isBlank(stateProvinceName)){
			setOptionalValue("StateProvinceName", stateProvinceName);
		}
		if(!isBlank(emailAddress)){
			setOptionalValue("EmailAddr", emailAddress);
		}
		// A null host map is skipped. An empty one passes the test but adds nothing.
		if(!isNull(host) || !isEmptyMap(host)){
			addHostEntries(host);
		}
		
		
	}
	
	private boolean isBlank(String value) {
		return (isNull(value)) || (isBlankString(value)); 
	}

	private void addHostEntries(Map<String, String> host) {
		for(Map.Entry<String, String> entry:host.entrySet()){
			// Each host entry gets the same checks as setOptionalValue, and a bad entry throws
			// after earlier entries were already added.
			setOptionalValue(entry.getKey(),entry.getValue());
		}		
	}

	private void checkOptionalValues(Map<String, String> optionalValues) {
		if(isNull(optionalValues) || isEmptyMap(optionalValues)){
			throw new IllegalArgumentException("Map can't be of 0 length or null.");
		}
	}

	private boolean isEmptyMap(Map<String, String> optionalValues) {
		return (optionalValues!=null) ? (optionalValues.size()==0) : true;
	}

	private void checkRequiredFields(String keyName,String commonName,String countryName) {
		checkNonEmpty(keyName);
		checkNonEmpty(commonName);
		checkNonEmpty(countryName);
	}

	private boolean isBlankString(String value) {
		return (value!=null?(value.trim().length()==0):true);		
	}

	private boolean isNull(Object value) {
		return value == null;
	}

	/**
	 * Adds an optional value to this CSR information.
	 * 
	 * @param key  the key name
	 * @param value the value corresponding to that key
	 * 
	 * If any of the parameters is invalid (null or of zero length), or the key
	 * is not supported, an exception will be thrown.
	 * 
	 */
	public void setOptionalValue(String key,String value){
		// The key is checked for blankness first, so isKnownKey never sees null.
		checkNonEmpty(key);
		checkNonEmpty(value);
		checkKeyValid(key);
		// A duplicate key replaces the earlier value.
		optionalValues.put(key, value);
		
	}
	
	
	
	private boolean checkKeyValid(String key) {
		if((!isKnownKey(key))){
			throw new IllegalArgumentException(key + " is not valid. Please " +
				"check documentation for the proper format.");
		}
		return true;
	}

	private boolean isKnownKey(String key) {
		// "DNS1" passes but a bare "DNS" does not. A bare "IpAddr" is decided here by its suffix
		// rule, not by the list below.
		if(key.startsWith("DNS")){
			return isNumericSuffix(key,3);
		}
		else if(key.startsWith("IpAddr")){
			return isNumericSuffix(key,6);
		}
		else {
			return validOptionalKeys.contains(key);
		}
	} 
	/**
	 * Used to validate that the part of the key after the given prefix length
	 * (e.g. after "DNS" or "IpAddr") is an integer.
	 * @return true if key is of valid format, false otherwise
	 */
	private boolean isNumericSuffix(String key, int prefixLength) {
		boolean validKey = true;
		try {
			// Integer.parseInt accepts a sign, so "DNS-1" and "DNS+2" pass, while an empty or
			// non-digit suffix fails.
			Integer.parseInt(key.substring(prefixLength));
		} catch (NumberFormatException e) {
			validKey = false;
		}
		return validKey;
	}
	public String getKeyName() {
		return this.keyName;
	}
	public String getCommonName() {
		return this.commonName;
	}
	public String getCountryName() {
		return this.countryName;
	}
	public Map<String, String> getOptionalValues() {
		return this.optionalValues;
	}
	
	
}
