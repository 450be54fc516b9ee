package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;

/**
 * Handles writing of AuthRequest message to DataSecure server appliance.
 * The AuthRequest message allows clients to authenticate to the DataSecure server. An XML
 * reply is expected from the DataSecure server.
 */
public class XMLAuthRequest {

    private final static byte[] authRequestStartTag = DalberexProvider
            .toByteArray("<AuthRequest>\n");

    private final static byte[] authRequestEndTag = DalberexProvider
            .toByteArray("</AuthRequest>\n");

    private static final org.apache.logging.log4j.Logger logger = LogManager
            .getLogger(XMLAuthRequest.class);

    /**
     * Writes one complete AuthRequest and flushes it. id must be non-negative and token non-null,
     * or nothing is written.
     */
    public static void write(Connection connection, long id, XMLAuthToken token) throws IOException,
             IllegalArgumentException {
        logger.entry();

        if (id < 0) {
            throw new IllegalArgumentException("Negative ID" + id);
        }

        if (token == null) {
            throw new IllegalArgumentException("Null authentication token");
        }

        // close any open batch before authenticating,
        // flushing any pending data
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        // This version string decides whether the token writes a Base64Passwd or a Passwd element.
        String version = connection.getVersionString();
        os.write(authRequestStartTag);

        // write protocol version and ID.
        XMLVersionAndID.write(connection, id);

        // write auth token.
        token.write(os, version);

        // The end tag follows the token so the credentials stay inside AuthRequest. flush pushes
        // out the buffered bytes.
        os.write(authRequestEndTag);
        os.flush();
        logger.entry();
    }
}
