package com.dalberex.internal.ttlv.decoder;

import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the printed order from returned lists instead of one shared list: wire order, each
 * structure's line before its members.
 */
public class KMIPDebugPrinter2 {
	/**
	 * Logs under KMIPDebugPrinter's logger name, so both printers share one log category.
	 */
	private static final Logger logger = LogManager.getLogger(KMIPDebugPrinter.class);
	LinkedList<String> lines = new LinkedList<String>();
   boolean printEnabled = false;
   public KMIPDebugPrinter2() {
      printEnabled = false;
   }

   public KMIPDebugPrinter2(boolean enabled) {
      printEnabled = enabled;
   }

	int indent = 0;

   public LinkedList<String> decode(byte[] data) throws Exception{

      TTLVInputStream tin = new TTLVInputStream(new ByteArrayInputStream(data));
      LinkedList<String> sequence = new LinkedList<String>();

      try {
         while (tin.available() > 0) { // loop through all of the TLVs read in
            tin.readNextField(); // read the next TLV structure into the tin
                                 // variable.
            int type = tin.getType();
            if (type == TTLVType.TTLVtypes.Sequence.getType()) { // structure
               int structureLength = tin.getLength();
               byte[] contents = new byte[structureLength];
               tin.read(contents, 0, tin.getLength()); // deconstruct this
                                                   // structure on the next pass

               indent += 4;
               LinkedList<String> children = decode(contents);
               indent -= 4;
               children.addFirst(padding(indent) + tin.toString());

               sequence.addAll(children);
            } else {
            	sequence.add(padding(indent) + tin.toString());
            }
         }
         return sequence;
      } catch (Exception e) {
         System.out.println(e.getMessage());
         e.printStackTrace();
         logger.debug(e.getMessage());
      }
      // After an error the lines decoded so far are returned.
      return sequence;
   }

   public void prettyPrint(byte[] encoded) throws Exception{
   	lines.clear();
      for(String line : decode(encoded)){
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

   public static byte[] toByteArray(String stream) throws DecoderException {
      char[] chars = stream.toCharArray();

      return Hex.decodeHex(chars);
   }

}
