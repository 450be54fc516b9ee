/*
 * Writes the optional Version element and the ID element of a request into the connection's output
 * stream as byte-encoded XML fragments. It does not write the enclosing element and does not
 * flush, so the caller must do both.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLVersionAndID {
	
	private static final byte [] versionOpenTag 
	= DalberexProvider.toByteArray("<Version>");
	private static final byte [] versionCloseTag 
	= DalberexProvider.toByteArray("</Version>");
	
	private static final byte [] idOpenTag 
	= DalberexProvider.toByteArray("<ID>");	
	private static final byte [] idCloseTag 
	= DalberexProvider.toByteArray("</ID>\n");
	
   private static final Logger logger 
    = LogManager.getLogger(XMLAuthRequest.class);
	
	public static void write(Connection connection, long id) 
	throws IOException
	{
		logger.entry();

		OutputStream os = connection.getOutputStream();

		// The Version element is written only when the connection asks for a version on each
		// request, while the ID element is always written.
		if (connection.getVersionPerRequest()) {
			os.write(versionOpenTag);
			os.write(DalberexProvider.toByteArray(connection
					.getVersionString()));
			os.write(versionCloseTag);

		}
		os.write(idOpenTag);
		os.write(DalberexProvider.toByteArray(Long.toString(id)));
		os.write(idCloseTag);
		logger.exit();
	}
}
