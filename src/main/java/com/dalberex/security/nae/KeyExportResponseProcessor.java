package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Gathers parallel lists of version, fingerprint and key data, one entry per exported key, joined
 * by index.
 */
class KeyExportResponseProcessor extends AbstractResponseProcessor {
	KeyExportData []keyExportData;
	
	Vector keyVersions;
	Vector keyExportList;
	Vector fingerprints;
	Vector keyDataValues;
	boolean keyDataSeen;
	boolean keyVersionSeen;
	boolean fingerprintSeen;
	
	String currentKeyData;
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyExportResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyExportResponse>");
	private static final byte[] publicStartTag = 
			DalberexProvider.toByteArray("<PublicKeyExportResponse>");
	private static final byte[] publicEndTag = 
			DalberexProvider.toByteArray("</PublicKeyExportResponse>");
	
	/**
	 * Class Constructor
	 * @throws XMLException
	 */
	KeyExportResponseProcessor() throws XMLException{
		this(false);
	}
	
	/**
	 * @param publicKey true to read the reply to a PublicKeyExportRequest
	 * @throws XMLException
	 */
	KeyExportResponseProcessor(boolean publicKey) throws XMLException{
		keyVersions = new Vector(); //the key version is optional field.
		
		keyExportList = new Vector();
		fingerprints = new Vector();
		keyDataValues = new Vector();
		keyDataSeen = false;
		keyVersionSeen = false;
		fingerprintSeen = false;
		
		currentKeyData = null;
		
		responseStart = publicKey ? publicStartTag : startTag;
		responseEnd = publicKey ? publicEndTag : endTag;
	}
	
	@Override
	protected void processHeader() throws InvalidServerResponseException{
		// Without a KeyExportDataList element, keyExportData stays null.
		if(doesElementExist("KeyExportDataList")){
			
			int i = 0;
			
			for(i=0; i<keyDataValues.size() ;i++)
			{
				int keyVersion = 0;
				// A missing version gives 0. A non-numeric version throws NumberFormatException.
				if(keyVersions.elementAt(i) == null)
					;//do nothing
				else
					keyVersion = Integer.parseInt(((String)keyVersions.elementAt(i)).trim());
				KeyExportData exportData = new KeyExportData(keyVersion,
										(String)fingerprints.elementAt(i), 
										(String)keyDataValues.elementAt(i));
				keyExportList.addElement(exportData);
			}
			
			keyExportData = new KeyExportData[keyExportList.size()];		
			keyExportList.copyInto(keyExportData);
		}
	}
	
	// Each element starts with none of its text seen, so a later chunk extends only its own entry.
	@Override
	public void startElement(String name, AttributeList attributes){
		super.startElement(name, attributes);
		keyVersionSeen = false;
		fingerprintSeen = false;
	}
	
	@Override
	public void characters(char[] ch, int s, int len) throws SAXException{
		super.characters(ch, s, len);
		
		// Text outside any element is ignored.
		if(qualifiedName == null)
			return;
		
		if(qualifiedName.equals("KeyVersion")){
			String keyVersion = new String(ch, s,len);
			// A later chunk of the same KeyVersion text extends its entry.
			if(keyVersionSeen)
				keyVersions.setElementAt(keyVersions.lastElement() + keyVersion, keyVersions.size() - 1);
			else
				keyVersions.addElement(keyVersion);
			keyVersionSeen = true;
		}
				
		if(qualifiedName.equals("KeyData")){
			String keyDataChunk = new String(ch, s, len);
			// Chunks that are empty or a lone newline are skipped. getValue returns the
			// accumulated KeyData text rather than this chunk.
			if(keyDataChunk == null || keyDataChunk.length() == 0 || keyDataChunk.equals("\n"))
				return;
			else
				currentKeyData = getValue("KeyData");
		}
		
		// A Fingerprint closes one entry: the pending key data is stored and then reset for the
		// next key. Later chunks of the same Fingerprint text extend its entry.
		if(qualifiedName.equals("Fingerprint")){
			if(fingerprintSeen){
				fingerprints.setElementAt(fingerprints.lastElement() + new String(ch, s, len), fingerprints.size() - 1);
				return;
			}
			fingerprintSeen = true;
			keyDataValues.addElement(currentKeyData);
			currentKeyData = null;
			clearValue("KeyData");
			
			fingerprints.addElement(new String(ch, s, len));
			
			// When an entry had no KeyVersion, null is added so index i stays aligned across all
			// three lists.
			if(keyDataValues.size() == fingerprints.size() && keyVersions.size() < fingerprints.size())
				keyVersions.addElement(null);
		}
	}		
}
