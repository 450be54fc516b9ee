/*
 * Serialises a CSRInformation into one CSRCreateRequest XML message on a connection's output
 * stream. write closes any open batch, then emits the ID, KeyName and CommonName, hands the
 * optional subject fields to writeSubjectFields, writes CountryName, and hands DNS and IpAddr
 * entries to writeAlternativeNames before the closing tag and a flush. Both helpers read the same
 * optional-values map, each picking out its own keys, and every text value passes through
 * writeEscaped while the numeric ID is written raw.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.CSRInformation;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

/**
 * Handles writing of CSRCreateRequest message to DataSecure server appliance.
 */
public class XMLRequestForCSR {

    /**
     * Each tag is converted to bytes once at class load and reused by every request.
     */
    private final static byte[] csrCreateRequestStartTag = stringToBytes("<CSRCreateRequest>\n");

    private final static byte[] csrCreateRequestEndTag = stringToBytes("</CSRCreateRequest>\n");

    private final static byte[] idStartTag = stringToBytes("<ID>");

    private final static byte[] idEndTag = stringToBytes("</ID>\n");

    private final static byte[] keyNameStartTag = stringToBytes("<KeyName>");

    private final static byte[] keyNameEndTag = stringToBytes("</KeyName>\n");

    private final static byte[] commonNameStartTag = stringToBytes("<CommonName>");

    private final static byte[] commonNameEndTag = stringToBytes("</CommonName>");

    private final static byte[] organizationNameStartTag = stringToBytes("<OrganizationName>");

    private final static byte[] organizationNameEndTag = stringToBytes("</OrganizationName>\n");

    private final static byte[] organizationalUnitNameStartTag = stringToBytes("<OrganizationalUnitName>");

    private final static byte[] organizationalUnitNameEndTag = stringToBytes("</OrganizationalUnitName>");

    private final static byte[] localityStartTag = stringToBytes("<Locality>");

    private final static byte[] localityEndTag = stringToBytes("</Locality>\n");

    private final static byte[] stateProvinceNameStartTag = stringToBytes("<StateProvinceName>");

    private final static byte[] stateProvinceNameEndTag = stringToBytes("</StateProvinceName>\n");

    private final static byte[] countryNameStartTag = stringToBytes("<CountryName>");

    private final static byte[] countryNameEndTag = stringToBytes("</CountryName>\n");

    private final static byte[] emailAddrStartTag = stringToBytes("<EmailAddr>");

    private final static byte[] emailAddrEndTag = stringToBytes("</EmailAddr>\n");

    private final static byte[] extensionListStartTag = stringToBytes("<ExtensionList>\n");

    private final static byte[] extensionListEndTag = stringToBytes("</ExtensionList>\n");

    private final static byte[] subjectAlternativeNameStartTag = stringToBytes("<SubjectAlternativeName>\n");

    private final static byte[] subjectAlternativeNameEndTag = stringToBytes("</SubjectAlternativeName>\n");

    private final static byte[] dnsStartTag = stringToBytes("<DNS>");

    private final static byte[] dnsEndTag = stringToBytes("</DNS>\n");

    private final static byte[] ipAddrStartTag = stringToBytes("<IpAddr>");

    private final static byte[] ipAddrEndTag = stringToBytes("</IpAddr>\n");

    private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(XMLRequestForCSR.class);

    /**
     * Writes a request using data in the supplied {@link CSRInformation}.
     *
     * @param con open connection to the DataSecure server appliance.
     * @param requestId transaction ID written with the request.
     * @param csr certificate signing request information to be written.
     *
     * @throws java.io.IOException if writing to the
     * output stream fails.
     */
    public static void write(Connection con, long requestId, CSRInformation csr)
            throws IOException {
        logger.entry();
        logger.info("writing certificate signing request");
        OutputStream os = con.getOutputStream();

        // close any open batch before writing the request,
        // flushing any pending data.
        con.closeBatch();

        os.write(csrCreateRequestStartTag);
        os.write(idStartTag);
        // The ID needs no escaping, since Long.toString yields only digits and perhaps a leading
        // minus sign; for example, 42 is written as 42.
        os.write(longToBytes(requestId));
        os.write(idEndTag);
        os.write(keyNameStartTag);
        // Every text value is escaped, so a name like A&B is sent as A&amp;B.
        writeEscaped(os, stringToBytes(csr.getKeyName()));
        os.write(keyNameEndTag);

        os.write(commonNameStartTag);
        writeEscaped(os, stringToBytes(csr.getCommonName()));
        os.write(commonNameEndTag);

        // Optional subject fields go between CommonName and CountryName; with an empty optional
        // map nothing is written here.
        writeSubjectFields(os, csr);

        os.write(countryNameStartTag);
        writeEscaped(os, stringToBytes(csr.getCountryName()));
        os.write(countryNameEndTag);

        // Alternative names come last, so ExtensionList is the final child before the closing tag.
        writeAlternativeNames(os, csr);

        os.write(csrCreateRequestEndTag);
        // Flushing sends the finished message; this method reads no reply.
        os.flush();

        logger.exit("writing end");

    }

    /**
     * Writes keys beginning with DNS first and then keys beginning with IpAddr, so all DNS
     * elements precede all IpAddr elements whatever the map's order. The dns flag makes the
     * ExtensionList and SubjectAlternativeName opening tags appear once, on the first match of
     * either kind, and the closing pair is written only if something was opened. Example: keys
     * DNS1 and IpAddr1 give ExtensionList, SubjectAlternativeName, a DNS element, an IpAddr
     * element, then both closing tags; keys with neither prefix produce no output.
     */
    private static void writeAlternativeNames(OutputStream os,
            CSRInformation csr) throws IOException {
        Map<String, String> optionalValues = csr.getOptionalValues();
        if (optionalValues.size() == 0)
            return;

        boolean dns = false;
        for (String tag : optionalValues.keySet()) {
            if (tag.startsWith("DNS")) {
                if (!dns) {
                    os.write(extensionListStartTag);
                    os.write(subjectAlternativeNameStartTag);
                    dns = true;
                }
                writeTagged(os, dnsStartTag, stringToBytes(optionalValues.get(tag)), dnsEndTag);
            }
        }
        boolean ipAddr = false;
        for (String tag : optionalValues.keySet()) {
            if (tag.startsWith("IpAddr")) {
                // The same dns flag guards the opening tags, so a map with only IpAddr keys still
                // opens the wrapper exactly once.
                if (!dns) {
                    os.write(extensionListStartTag);
                    os.write(subjectAlternativeNameStartTag);
                    dns = true;
                }
                writeTagged(os, ipAddrStartTag, stringToBytes(optionalValues.get(tag)), ipAddrEndTag);
                ipAddr = true;

            }
        }
        // ipAddr is only ever set once dns is already true, so this test turns on dns alone.
        if (dns || ipAddr) {
            os.write(subjectAlternativeNameEndTag);
            os.write(extensionListEndTag);
        }
    }

    /**
     * Walks the optional map in its own iteration order and writes only the five recognised
     * subject keys, each as its element; the key OrganizationUnitName is written as the
     * OrganizationalUnitName element. DNS, IpAddr and any other keys are skipped here, so element
     * order follows the map rather than a fixed order.
     */
    private static void writeSubjectFields(OutputStream os, CSRInformation csr) throws IOException {
        Map<String, String> optionalValues = csr.getOptionalValues();
        if (optionalValues.size() == 0)
            return;

        for (Map.Entry<String,String> entry : optionalValues.entrySet()) {
            String tag = entry.getKey();
            if (hasOptionalValue(tag, optionalValues)) {
                if (tag.equals("OrganizationName"))
                    writeTagged(os, organizationNameStartTag, stringToBytes(optionalValues.get(tag)), organizationNameEndTag);
                else if (tag.equals("OrganizationUnitName"))
                    writeTagged(os, organizationalUnitNameStartTag, stringToBytes(optionalValues.get(tag)),
                       organizationalUnitNameEndTag);
                else if (tag.equals("Locality"))
                    writeTagged(os, localityStartTag, stringToBytes(optionalValues.get(tag)), localityEndTag);
                else if (tag.equals("StateProvinceName"))
                    writeTagged(os, stateProvinceNameStartTag, stringToBytes(optionalValues.get(tag)),
                       stateProvinceNameEndTag);
                else if (tag.equals("EmailAddr"))
                    writeTagged(os, emailAddrStartTag, stringToBytes(optionalValues.get(tag)), emailAddrEndTag);
            }
        }
    }

    private static void writeTagged(OutputStream os, byte[] startTag, byte[] tagValue,
            byte[] endTag) throws IOException {
        os.write(startTag);
        writeEscaped(os, tagValue);
        os.write(endTag);
    }

    /**
     * Copies runs of ordinary bytes in one write and replaces each of the five XML markup bytes
     * with its entity. Example: x<y>z gives x&lt;y&gt;z, since at index 1 it writes x then &lt;
     * and sets start to 2, at index 3 it writes y then &gt;, and the tail write sends z. Bytes of
     * 0x80 and above are negative as Java bytes, never match a case and pass through unchanged.
     */
    private static void writeEscaped(OutputStream os, byte[] value) throws IOException {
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
            os.write(stringToBytes(entity));
            start = i + 1;
        }
        os.write(value, start, value.length - start);
    }
    
    /**
     * containsKey counts a key that is mapped to null as present.
     */
    private static boolean hasOptionalValue(String key, Map <String, String> optionalValue) {
        return optionalValue.containsKey(key);
    }

    /**
     * Every tag and value is encoded through DalberexProvider.toByteArray, so the whole message
     * shares one encoding.
     */
    private static byte[] stringToBytes(String value) {
       return DalberexProvider.toByteArray(value);

    }

    /**
     * Turns the ID into its decimal text, so -7 is sent as the text -7.
     */
    private static byte[] longToBytes(long value) {
       return DalberexProvider.toByteArray(Long.toString(value));

    }
}
