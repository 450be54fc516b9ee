/*
 * Serializes a public key export request onto a connection's output stream. It writes the request
 * tag, the version and request ID, and the key name. An optional version selector and an optional
 * format follow, then the closing tag and a flush.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLVersionAndID;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLPublicKeyExportRequest {	
    

	private static final byte[] requestStartTag =
		DalberexProvider.toByteArray("<PublicKeyExportRequest>\n");
	private static final byte[] requestEndTag =
		DalberexProvider.toByteArray("</PublicKeyExportRequest>\n");
	
    static final byte[] keyVersionStartTag =
    	DalberexProvider.toByteArray("<KeyVersion>");
    static final byte[] keyVersionEndTag =
    	DalberexProvider.toByteArray("</KeyVersion>\n");
    
    static final byte[] allVersionsTag =
		DalberexProvider.toByteArray("<AllVersions/>");
			
    static final byte[] formatStartTag =
    	DalberexProvider.toByteArray("<Format>");
    static final byte[] formatEndTag =
    	DalberexProvider.toByteArray("</Format>\n");
    
    private static final Logger log = 
    	LogManager.getLogger(XMLPublicKeyExportRequest.class);

	/**
	 * Writes the request to the nae server
	 * @param conn
	 * @param requestID
	 * @throws IOException
	 */
	public static void write(Connection conn, long requestID, KeyName keyName,
			int ver, boolean allVersions, String keyFormat) throws IOException {
		log.entry();
		OutputStream out = conn.getOutputStream();
		out.write(requestStartTag);
		XMLVersionAndID.write(conn, requestID);
		keyName.write(out);
		// AllVersions takes precedence, so ver is ignored whenever it is set; otherwise a version
		// below 1 adds no selector at all. Example: allVersions false and ver 3 yields
		// <KeyVersion>3</KeyVersion>.
		if (allVersions) {
			out.write(XMLPublicKeyExportRequest.allVersionsTag);
		} else if (ver >= 1) {
			out.write(XMLPublicKeyExportRequest.keyVersionStartTag);
			out.write(DalberexProvider.toByteArray(Integer.toString(ver)));
			out.write(XMLPublicKeyExportRequest.keyVersionEndTag);
		}
		// A null format leaves the Format element out entirely.
		if (keyFormat != null) {
			out.write(XMLPublicKeyExportRequest.formatStartTag);
			out.write(DalberexProvider.toByteArray(keyFormat));
			out.write(XMLPublicKeyExportRequest.formatEndTag);
		}
		out.write(requestEndTag);
		// Flushing pushes any bytes buffered in the stream out before write returns.
		out.flush();
		log.exit();
	}
}
