package com.dalberex.internal.xml;

import com.dalberex.security.nae.Base64;
import com.dalberex.security.nae.DalberexProvider;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Random;

import org.apache.logging.log4j.LogManager;

/**
 * A class representing the authentication token in the protocol's XML.
 */
public class XMLAuthToken implements Serializable {
    private static final org.apache.logging.log4j.Logger logger = LogManager
            .getLogger(XMLAuthToken.class);

    private final static byte[] userStartTag = DalberexProvider
            .toByteArray("<User>");
    private final static byte[] userEndTag = DalberexProvider
            .toByteArray("</User>\n");
    private final static byte[] passwdStartTag = DalberexProvider
            .toByteArray("<Passwd>");
    private final static byte[] passwdEndTag = DalberexProvider
            .toByteArray("</Passwd>\n");

    private final static byte[] base64PasswdStartTag = DalberexProvider
            .toByteArray("<Base64Passwd>");
    private final static byte[] base64PasswdEndTag = DalberexProvider
            .toByteArray("</Base64Passwd>\n");

    private final static byte[] edgeSecureNameStartTag = DalberexProvider
            .toByteArray("<EdgeSecureName>");
    private final static byte[] edgeSecureNameEndTag = DalberexProvider
            .toByteArray("</EdgeSecureName>\n");

    /**
     * The password is held only XOR-masked with maskKey, in both raw and Base64 form, so write can
     * pick the form per protocol version.
     */
    private byte[] maskedPasswd = null;
    private byte[] maskedBase64Passwd = null;
    private byte[] userName = null;
    private byte[] edgeSecureName = null;

    /**
     * 256 random bytes, used cyclically: byte i is masked with maskKey[i % 256].
     */
    private byte[] maskKey = null;
    private Random random = null;

    /**
     * Creates a token using a username and password.
     *
     * @param userName  String value of user name
     * @param passwd char[] of password characters
     *
     * @exception  IllegalArgumentException if the userName or passwd
     * are invalid.
     */
    public XMLAuthToken(String userName, char[] passwd,
            String edgeSecureName) {
        logger.entry();
        byte[] tpasswd = null;
        if (userName == null) {
            throw new IllegalArgumentException("Null  username");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Null  passwd");
        }

        // supplied values for username and password must be 256
        // characters or fewer
        if (userName.length() == 0) {
            throw new IllegalArgumentException("Empty user name");
        }
        if (userName.length() > 256) {
            throw new IllegalArgumentException(
                    "User name length exceeds 256");
        }

        if (passwd.length == 0) {
            throw new IllegalArgumentException("Empty password");
        }
        // Both limits count chars, not encoded bytes.
        if (passwd.length > 256) {
            throw new IllegalArgumentException(
                    "Password length exceeds 256");
        }
        this.userName = DalberexProvider.toByteArray(userName);

        OutputStreamWriter out = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // ISO8859-1 maps each char to one byte, so tpasswd has passwd.length bytes. Chars
            // outside that charset are replaced.
            out = new OutputStreamWriter(baos, "ISO8859-1");
            out.write(passwd, 0, passwd.length);
            out.flush();

            tpasswd = baos.toByteArray();
            out.close();
        } catch (java.io.IOException e) {
            try {
                // Falls back to the platform default charset. A second failure rejects the
                // password.
                out = new OutputStreamWriter(baos);
                out.write(passwd, 0, passwd.length);
                out.flush();

                tpasswd = baos.toByteArray();
                out.close();
            } catch (java.io.IOException io) {
                throw new IllegalArgumentException(
                        "Invalid passwd");
            }
        }

        if (edgeSecureName != null && !edgeSecureName.equals("")) {
            this.edgeSecureName = DalberexProvider.toByteArray(edgeSecureName);
        }
        // This just sets up a key to mask the password with
        //   in memory, so it's not totally easy to grab the
        //   plaintext password out of the memory buffer
        long seed = System.currentTimeMillis() ^ Runtime.getRuntime()
                .freeMemory() ^ hashCode();
        // The seed mixes time, free memory and this object's hash code. The mask only keeps
        // plaintext out of the stored fields.
        random = new Random(seed);

        maskKey = new byte[256];
        // Example: a 10-char password gives a 10-byte maskedPasswd, and its 16-byte Base64 form
        // gives a 16-byte maskedBase64Passwd.
        maskedPasswd = new byte[tpasswd.length];

        random.nextBytes(maskKey);

// Mask the base64 encoded password into the masking buffer

        byte[] bpasswd = base64Encode(tpasswd);
        maskedBase64Passwd = new byte[bpasswd.length];

        int i;
        for (i = 0; i < bpasswd.length; i++) {
            // XOR with the same key byte in write restores the value. Base64 of a long password
            // exceeds 256 bytes and wraps around the key.
            maskedBase64Passwd[i] = (byte) (bpasswd[i] ^ maskKey[i % 256]);
            bpasswd[i] = 0; // clear out for security
        }
        bpasswd = null;

        // Mask the password into the masking buffer
        for (i = 0; i < tpasswd.length; i++) {
            maskedPasswd[i] = (byte) (tpasswd[i] ^ maskKey[i % 256]);
            tpasswd[i] = 0; // clear out for security
        }

        tpasswd = null;

        logger.exit();
    }

    /**
     * Write out the token. The password is unmasked only for the
     * duration of the write and cleared afterwards.
     */
    public void write(OutputStream os, String version) throws java.io.IOException {
        logger.entry();
        // version must have major.minor[.patch] form. ProtocolVersion throws otherwise, before
        // anything is written.
        ProtocolVersion pver = new ProtocolVersion(version);
        byte[] passwd;
        int i;
        // Version checking
        if (((pver.getMajorNumber() == 1) && (pver.getMinorNumber() >= 6))
                        || (pver.getMajorNumber() > 1)) {
            // we extract the password here because someone might be looking
            //  at the memory image and we don't want it to show up like that
            //  except to this routine for no longer than it's needed
            passwd = new byte[maskedBase64Passwd.length];
            // Example: 1.6 and 2.0 select the Base64 form, while 1.5 selects the raw password.
            for (int index = 0; index < maskedBase64Passwd.length; index++) {
                passwd[index] = (byte) (maskedBase64Passwd[index] ^ maskKey[index % 256]);
            }

        } else {
            // we extract the password here because someone might be looking
            //  at the memory image and we don't want it to show up like that
            //  except to this routine for no longer than it's needed
            passwd = new byte[maskedPasswd.length];
            for (i = 0; i < maskedPasswd.length; i++) {
                passwd[i] = (byte) (maskedPasswd[i] ^ maskKey[i % 256]);
            }

        }
        os.write(userStartTag);
        writeEscaped(os, userName);
        os.write(userEndTag);
        if (((pver.getMajorNumber() == 1) && (pver.getMinorNumber() >= 6))
                        || (pver.getMajorNumber() > 1)) {
            os.write(base64PasswdStartTag);
            // Base64 output contains no XML markup characters, so it is written without escaping.
            os.write(passwd);
            os.write(base64PasswdEndTag);
        } else {
            os.write(passwdStartTag);
            // Raw password bytes may contain markup characters, so they are escaped.
            writeEscaped(os, passwd);
            os.write(passwdEndTag);
        }

        if (edgeSecureName != null && !edgeSecureName.equals("")) {
            os.write(edgeSecureNameStartTag);
            writeEscaped(os, edgeSecureName);
            os.write(edgeSecureNameEndTag);
        }

        // clear out our cleartext buffer in memory
        for (i = 0; i < passwd.length; i++) {
            passwd[i] = 0;
        }
        passwd = null;

        logger.exit();
    }

    /**
     * Writes element content, replacing XML markup characters with entities.
     */
    private static void writeEscaped(OutputStream os, byte[] value) throws java.io.IOException {
        // Copies runs of ordinary bytes and replaces each markup byte with its entity. Example:
        // a<b gives a&lt;b.
        int start = 0;
        for (int i = 0; i < value.length; i++) {
            String entity;
            switch (value[i]) {
                case '&': entity = "&amp;"; break;
                case '<': entity = "&lt;"; break;
                case '>': entity = "&gt;"; break;
                case '"': entity = "&quot;"; break;
                case '\'': entity = "&apos;"; break;
                default: continue;
            }
            os.write(value, start, i - start);
            os.write(DalberexProvider.toByteArray(entity));
            start = i + 1;
        }
        // Writes the tail after the last replaced byte, or the whole value if nothing was
        // replaced.
        os.write(value, start, value.length - start);
    }

    /**
     * Return the <code>User</code> name.
     */
    public String getUser() {
        // Decodes with the platform default charset.
        return new String(userName);
    }

    /**
     * Encode the passwd to  base64 encoding.
     */
    private byte[] base64Encode(byte[] passwd) {
        byte[] retval;

        // Null or empty input is returned unchanged.
        if (passwd == null || passwd.length == 0) {
            retval = passwd;
        } else {
            String encoded = Base64.encodeBytes(passwd);
            retval = DalberexProvider.toByteArray(encoded);
        }
        return retval;

    }
}
