/*
 * Renders a TTLV byte stream as indented text, one line per field. decode appends each field's
 * text to the shared lines list in wire order, a structure before its members, and recurses into
 * each structure's body with the shared indent raised by four. prettyPrint clears the list,
 * decodes, then sends each line to the debug log and, when enabled, to standard output.
 */
package com.dalberex.internal.ttlv.decoder;

import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KMIPDebugPrinter {
	private static final Logger logger = LogManager.getLogger(KMIPDebugPrinter.class);
	/**
	 * Shared by every recursion level; only prettyPrint clears it.
	 */
	ArrayList<String> lines = new ArrayList<String>();
   boolean printEnabled = false;
   public KMIPDebugPrinter() {
      printEnabled = false;
   }

   public KMIPDebugPrinter(boolean enabled) {
      printEnabled = enabled;
   }

	int indent = 0;

   public void decode(byte[] data) throws Exception{

      TTLVInputStream tin = new TTLVInputStream(new ByteArrayInputStream(data));

      try {
         while (tin.available() > 0) { // loop through all of the TLVs read in
            tin.readNextField(); // read the next TLV structure into the tin
                                 // variable.
            int type = tin.getType();
            if (type == TTLVType.TTLVtypes.Sequence.getType()) { // structure
               int structureLength = tin.getLength();
               byte[] contents = new byte[structureLength];
               // Reading the body moves the outer stream past the whole structure, so the loop
               // resumes at its next sibling.
               tin.read(contents, 0, tin.getLength()); // deconstruct this
                                                   // structure on the next pass

               lines.add(padding(indent) + tin.toString());
               indent += 4;
               decode(contents);
               indent -= 4;
            } else {
            	lines.add(padding(indent) + tin.toString());
            }
         }
      } catch (Exception e) {
         // The exception is swallowed, so lines decoded before the failure stay in the list and
         // still print.
         System.out.println(e.getMessage());
         e.printStackTrace();
         logger.debug(e.getMessage());
      }
   }

   public void prettyPrint(byte[] encoded) throws Exception{
   	lines.clear();
      decode(encoded);
      for(String line : lines){
         if(logger.isDebugEnabled()){
            logger.debug(line);
         }
         if(printEnabled){
            System.out.println(line);
         }
      }
   }

   private static String padding(int pad) {
      return "                                                                                            "
            .substring(0, pad);
   }

   /**
    * Example: "0a1F" gives bytes 0x0A and 0x1F; an odd length or a non-hex character throws
    * DecoderException.
    */
   public static byte[] toByteArray(String stream) throws DecoderException {
      char[] chars = stream.toCharArray();

      return Hex.decodeHex(chars);
   }

}
