package com.dalberex.security.nae;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents CSRSigning information through
 * properties like the name of the Certificate Authority to be used for signing 
 * , the expiry period for the certificate to be signed ,
 * and the CSR data to be signed.
 */

public class CSRSigningInfo {
	/**
	 * The Name of the Certificate Authority used for signing the CSR
	 */
	private final String caName;

	/**
	 * The purpose of certificate, always "Client"
	 */
	private final String certificateUsage;

	/**
	 * The expiry time in months for the certificate
	 */
	private final String certificateExpiry;

	/**
	 * The CSR data
	 */
	private final byte[] csrData;
	/**
	 * Relative CSR file names are resolved against this directory.
	 */
	private static final String userHome = System.getProperty("user.home");
	
	private static final String fileSeparator = System
	.getProperty("file.separator");

    private static final Logger logger = LogManager
    .getLogger(CSRSigningInfo.class);

	/**
	 * This method accepts the CA name for CSR signing,the certificate expiry
	 * time(in months) and the actual CSR information
	 * 
	 * @param caName  The CA Name for signing the CSR
	 * @param certificateExpiry  The certificate expiry time 
	 * @param csrData
	 *            The data of CSR to be sent to server for signing      
	 * IllegalStateException will be thrown if the user passes negative time time for expiry or
	 * passes null as CSR data
	 */
	public CSRSigningInfo(String caName,int certificateExpiry,byte[] csrData)
	{
		// This throws IllegalStateException, not IllegalArgumentException, for null, blank or
		// negative input.
		validateCsrData(caName,certificateExpiry,csrData);
		this.caName=caName;
		this.certificateUsage="Client";
		// The expiry is kept as decimal text, e.g. 12 months gives "12". Zero is allowed.
		this.certificateExpiry=Integer.toString(certificateExpiry);
		// The caller's array is kept and returned by getCsrData, so changes to it also change
		// equals and hashCode.
		this.csrData=csrData;
	}

	/**
	 * This method accepts the CA name for CSR signing,the certificate expiry
	 * time(in months) and the path of the file containing the CSR
	 * 
	 * @param caName  The CA Name for signing the CSR
	 * @param certificateExpiry  The certificate expiry time 
	 * @param csrFile
	 *            The file with the CSR to be sent to server for signing 
	 *            
	 * IllegalStateException will be thrown if the user passes negative time time for expiry or
	 * passes null as CSR file
	 * <p>The caller can choose to give either absolute path for the
	 * CSR file or a relative path name in which case the file is searched in the
	 * home directory
	 * @throws IOException   if IOException occurs
     * @throws FileNotFoundException if file is not found
	 * 
	 */
	public CSRSigningInfo(String caName, int certificateExpiry, String csrFile)
			throws FileNotFoundException, IOException {

			// Null checks run before blank checks, since isBlankString calls trim and would fail
			// on null.
			validateCsrFile(caName,certificateExpiry,csrFile);
			// Only a name with no separator is moved under the home directory, e.g. "req.csr"
			// becomes user.home + separator + "req.csr". Any name with a separator is used as
			// given.
			if (!containsSeparator(csrFile)) {
				csrFile = resolvePath(csrFile);
			}
			this.caName = caName;
			this.certificateUsage = "Client";
			this.certificateExpiry = Integer.toString(certificateExpiry);
			this.csrData = readCsrFile(csrFile);
	}

	private String resolvePath(String fileName) {
		return userHome + fileSeparator +  fileName;
	}

	private boolean containsSeparator(String data) {
		return data.contains(fileSeparator);
	}

	private byte[] readCsrFile(String csrFile)throws FileNotFoundException,IOException {
		try{
				File file = new File(csrFile);
	            // The buffer is sized from the file length cast to int. An empty or missing file
	            // gives length 0, and the file path gets no emptiness check.
	            byte[] fileBytes = new byte[(int)file.length()];
				FileInputStream fis = new FileInputStream(file);
				int number=fis.read(fileBytes);
				if(fis!=null||number==-1){
					fis.close();
				}
				return fileBytes;
		}
		catch(FileNotFoundException e){
				logger.error("Got exception"+e);
				throw e;
		}
		catch(IOException e){
				logger.error("Got exception"+e);
				throw e;
		}
	}

	private void validateCsrFile(String caName, int certificateExpiry, String csrFile) throws IllegalStateException {
		if(isNullString(caName)||isNullString(csrFile)){
			throw new IllegalStateException("parameter(s) can not be null");
		}
		// Unlike the byte-array constructor, an empty file is not rejected here.
		if(isBlankString(caName)||isNegativeExpiry(certificateExpiry)||isBlankString(csrFile)){
			throw new IllegalStateException("parameter(s) can not be of 0 length");
		}		
	}

	private boolean isNegativeExpiry(int certificateExpiry) {
		return certificateExpiry<0;
	}

	private void validateCsrData(String caName, int certificateExpiry, byte[] csrData) throws IllegalStateException  {
		if(isNullString(caName)||isNullBytes(csrData)){
			throw new IllegalStateException("parameter(s) can not be null");
		}
		if(isBlankString(caName)||isNegativeExpiry(certificateExpiry)||isEmptyBytes(csrData)){
			throw new IllegalStateException("parameter(s) can not be \tof 0 length");
		}		
	}

	private boolean isNullBytes(byte[] item){
		return item == null;
	}
	private boolean isBlankString(String item) {
		return item.trim().length() == 0;
	}

	private boolean isEmptyBytes(byte[] array) {
		return array.length == 0;
	}

	private boolean isNullString(String item) {
		return item == null;
	}

	/**
	 * This method returns the CA Name for signing
	 * 
	 * @return The CA name for signing
	 */
	public String getCaName() {
		return caName;
	}

	/**
	 * This method returns the purpose of the certificate
	 * i.e client
	 * @return The usage of the certificate
	 */
	public String getCertificateUsage() {
		return certificateUsage;
	}

	/**
	 * This method returns the expiry of certificate in months
	 * @return The expiry of the certificate
	 */
	public String getCertificateExpiry() {
		return certificateExpiry;
	}

	/**
	 * This method returns the CSR data
	 * @return The CSR Data
	 */
	public byte[] getCsrData() {
		return csrData;
	}

	

	/**
	 * Array contents, not identity, feed the hash, which matches equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((caName == null) ? 0 : caName.hashCode());
		result = prime * result
				+ ((certificateExpiry == null) ? 0 : certificateExpiry.hashCode());
		result = prime * result
				+ ((certificateUsage == null) ? 0 : certificateUsage.hashCode());
		result = prime * result + Arrays.hashCode(csrData);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CSRSigningInfo other = (CSRSigningInfo) obj;
		if (caName == null) {
			if (other.caName != null)
				return false;
		} else if (!caName.equals(other.caName))
			return false;
		if (certificateExpiry == null) {
			if (other.certificateExpiry != null)
				return false;
		} else if (!certificateExpiry.equals(other.certificateExpiry))
			return false;
		if (certificateUsage == null) {
			if (other.certificateUsage != null)
				return false;
		} else if (!certificateUsage.equals(other.certificateUsage))
			return false;
		// Two instances with equal bytes in separate arrays are equal.
		if (!Arrays.equals(csrData, other.csrData))
			return false;
		return true;
	}
}
