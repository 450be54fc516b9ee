/*
 * Decrypts hex-encoded AES/CBC/PKCS5Padding text into a UTF-8 string, using a key kept scrambled
 * in keyChars. The static initializer unscrambles keyChars once when the class loads, and buildKey
 * turns those 32 chars into key bytes on every decrypt call.
 */
package com.dalberex.internal.session;

import com.dalberex.security.nae.NAEException;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class ObfuscationUtility {

  // Scrambled AES key characters, unscrambled in the static initializer
  private static char[] keyChars = "KEY_CHARS_PLACEHOLDER_32_CHARS__".toCharArray();

  private static int swapTemp = 0;
  private static char xorMask = 'E';
  private static int[] shuffleOrder =
    {14, 0, 11, 3, 8, 21, 12, 30, 18, 17, 4, 9, 19, 29, 28, 2, 1, 16, 27, 10, 31, 6, 15, 20, 25, 23,
        13, 26, 24, 7, 5, 22};
  static {
    // Each step swaps position i with shuffleOrder[i], and later steps move chars that earlier
    // steps placed, so the swaps must run exactly once and in this order, before the XOR pass.
    for (int i = 0; i < 32; i++) {
      // Swap keyChar[shuffleOrder[i]] and keyChar[i]
      swapTemp = keyChars[shuffleOrder[i]];
      keyChars[shuffleOrder[i]] = keyChars[i];
      keyChars[i] = (char) swapTemp;
    }

    for (int i = 0; i < 32; i++) {
      // XOR each keyChar with xorMask
      keyChars[i] ^= xorMask;
    }
  }

  private static Key buildKey() throws Exception {

    // This yields 32 bytes only while every char is below 0x80, since UTF-8 uses one byte per char
    // only in that range.
    byte[] arr = new String(keyChars).getBytes("UTF-8");
    Key key = new SecretKeySpec(arr, "AES");

    return key;
  }

  protected static String decrypt(String input) {
    String result = null;

    Key key = null;
      try {
        key = buildKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        byte[] ivB =
          new byte[]
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        IvParameterSpec ivSpec = new IvParameterSpec(ivB);
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        
        byte[] decordedValue = DatatypeConverter.parseHexBinary(new String(input));
        byte[] decValue = cipher.doFinal(decordedValue);
        
        result = new String(decValue, "UTF-8");
        return result;
      } catch (Exception e) {
        throw new NAEException("Bad HEX input given for Obfuscation");   
      }
    }
}
