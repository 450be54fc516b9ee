package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.CSRSigningInfo;
import com.dalberex.security.nae.DalberexProvider;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;

/**
 * Handles writing of CertificateSignRequest message to DataSecure server appliance.
 */
public class XMLRequestForCSRSignning {

   private final static byte[] certificateSignRequestStartTag = stringToBytes("<CertificateSignRequest>");

   private final static byte[] certificateSignRequestEndTag = stringToBytes("</CertificateSignRequest>");

   private final static byte[] idStartTag = stringToBytes("<ID>");

   private final static byte[] idEndTag = stringToBytes("</ID>\n");

   private final static byte[] caNameStartTag = stringToBytes("<CAName>");

   private final static byte[] caNameEndTag = stringToBytes("</CAName>\n");

   private final static byte[] certificateUsageStartTag = stringToBytes("<CertificateUsage>");

   private final static byte[] certificateUsageEndTag = stringToBytes("</CertificateUsage>\n");

   private final static byte[] certificateExpiryStartTag = stringToBytes("<CertificateExpiry>");

   private final static byte[] certificateExpiryEndTag = stringToBytes("</CertificateExpiry>\n");

   private final static byte[] csrDataStartTag = stringToBytes("<CSRData>");

   private final static byte[] csrDataEndTag = stringToBytes("</CSRData>\n");

   private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(XMLRequestForCSRSignning.class);

   /**
    * Writes a request using data in the supplied {@link CSRSigningInfo}.
    *
    * @param con open connection to the DataSecure server appliance.
    * @param requestId transaction ID written with the request.
    * @param csrSign certificate signing information to be written.
    *
    * @throws java.io.IOException if writing to the
    * output stream fails.
    */
   public static void write(Connection con, long requestId, CSRSigningInfo csrSign) throws IOException

   {

      logger.entry();
      logger.info("writing certificate signing request");
      OutputStream os = con.getOutputStream();

      // close any open batch before writing the request,
      // flushing any pending data.
      con.closeBatch();

      // All five child elements are always written in this order, even when a value is empty.
      os.write(certificateSignRequestStartTag);

      os.write(idStartTag);
      // The ID goes out as decimal text, e.g. 42 becomes "42".
      os.write(longToBytes(requestId));
      os.write(idEndTag);

      os.write(caNameStartTag);
      writeEscaped(os, stringToBytes(csrSign.getCaName()));
      os.write(caNameEndTag);

      os.write(certificateUsageStartTag);
      writeEscaped(os, stringToBytes(csrSign.getCertificateUsage()));
      os.write(certificateUsageEndTag);

      os.write(certificateExpiryStartTag);
      writeEscaped(os, stringToBytes(csrSign.getCertificateExpiry()));
      os.write(certificateExpiryEndTag);

      os.write(csrDataStartTag);
      // The CSR data is already bytes, so it is escaped without any charset conversion.
      writeEscaped(os, csrSign.getCsrData());
      os.write(csrDataEndTag);

      os.write(certificateSignRequestEndTag);
      // flush pushes out the completed request.
      os.flush();
      logger.exit("writing end");
   }

   private static byte[] stringToBytes(String value) {
      return DalberexProvider.toByteArray(value);

   }

   private static byte[] longToBytes(long value) {
      return DalberexProvider.toByteArray(Long.toString(value));

   }

   /**
    * Example: a'b gives a&apos;b. A value with no markup bytes goes out in a single write.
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
}
