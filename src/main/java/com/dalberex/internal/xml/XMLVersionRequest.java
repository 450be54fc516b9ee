/*
 * Sends a VersionRequest message on a connection. It closes any open batch, writes the opening tag
 * and a fixed MessageVersion, and passes the optional Version and the ID to XMLVersionAndID.write.
 * It then lists the supported protocol versions, closes the element and flushes.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLVersionRequest {	

	private static final byte [] 	requestOpenTag 	= DalberexProvider.toByteArray("<VersionRequest>\n");
	private static final byte [] 	requestCloseTag 	= DalberexProvider.toByteArray("</VersionRequest>\n");
	
	private static final byte [] 	listOpenTag 	= DalberexProvider.toByteArray("<VersionList>");
	private static final byte [] 	listCloseTag 	= DalberexProvider.toByteArray("</VersionList>\n");
	
	private static final byte [] 	versionOpenTag 	= DalberexProvider.toByteArray("<Version>");
	private static final byte [] 	versionCloseTag = DalberexProvider.toByteArray("</Version>\n");	
	
	private static final byte [] 	messageVersionTag = DalberexProvider.toByteArray("<MessageVersion>1.0</MessageVersion>");
	
	private static final Logger logger 
	    = LogManager.getLogger(XMLVersionRequest.class);
	
	public static void write(Connection connection, long id) throws IOException
	{		
		logger.entry();
		
		// Negative IDs are rejected before anything is written, so a bad ID leaves the stream
		// untouched; zero is accepted.
		if (id < 0) {
			throw new IllegalArgumentException("Negative ID"+id);
		}
		
		// Runs before the first write, since every write below goes straight to the connection's
		// output stream.
		connection.closeBatch();
		
		OutputStream os 		= connection.getOutputStream();
		os.write(requestOpenTag);	
		
		os.write(messageVersionTag);
		
		XMLVersionAndID.write(connection
				, id);
		
		// Six versions are listed, from newest (2.1) down to oldest (1.6), each in its own Version
		// element.
		os.write(listOpenTag);	
		
		os.write(versionOpenTag);
		os.write(DalberexProvider.toByteArray("2.1"));
		os.write(versionCloseTag);
		
		os.write(versionOpenTag);
		os.write(DalberexProvider.toByteArray("2.0"));
		os.write(versionCloseTag);
		
		os.write(versionOpenTag);
		os.write(DalberexProvider.toByteArray("1.9"));
		os.write(versionCloseTag);
		
		os.write(versionOpenTag);
		os.write(DalberexProvider.toByteArray("1.8"));
		os.write(versionCloseTag);
		
		os.write(versionOpenTag);
		os.write(DalberexProvider.toByteArray("1.7"));
		os.write(versionCloseTag);
		
		os.write(versionOpenTag);
		os.write(DalberexProvider.toByteArray("1.6"));
		os.write(versionCloseTag);

		os.write(listCloseTag);	
		os.write(requestCloseTag);	
		
		// The flush here sends the whole request, because XMLVersionAndID.write does not flush on
		// its own.
		os.flush();
		
		logger.exit();
	}
}
