/*
 * Appends an optional DBColumnID element to a request already being written on a connection's
 * output stream. It writes nothing unless the protocol version is 1.3 or later and the ID has at
 * least one byte, copies the ID bytes unescaped, and does not flush.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles writing of the DBColumnID element to DataSecure server appliance.
 */
public class XMLDbColumnIdRequest {
   
	private static final byte[] dbColumnIdStartTag = DalberexProvider
   .toByteArray("<DBColumnID>");
	    private static final byte[] dbColumnIdEndTag = DalberexProvider
   .toByteArray("</DBColumnID>\n");
	private static final Logger logger = LogManager.getLogger(XMLDbColumnIdRequest.class);

	public static void write(Connection connection,
   byte[] dbColumnId)
   throws IOException, IllegalArgumentException {
		logger.entry();

	    OutputStream os = connection.getOutputStream();
	    ProtocolVersion version = connection.getProtocolVersion();
	    
	    // Example: version 1.2 fails both tests and the element is dropped without notice, while
	    // 1.3 and 2.0 pass.
	    if(version.getMajorNumber() > 1 || (version.getMajorNumber() == 1 && version.getMinorNumber() >= 3)){
		    if(dbColumnId != null && dbColumnId.length > 0){
		    	os.write(dbColumnIdStartTag);
		    	os.write(dbColumnId);
		    	os.write(dbColumnIdEndTag);
		    	logger.debug("Wrote DBColumnID");
        }

	    }
    
	    logger.entry();
 }
}
