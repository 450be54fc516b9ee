/*
 * Keeps each user's secret keys in a file that is encrypted and authenticated with a key derived
 * from the session passphrase. Every entry point runs the same cycle. It maps the user name to a
 * file name and takes an exclusive file lock. It decrypts and parses the file into the static
 * cachedKeys list and truncates the file. It then changes the list, serializes it, prepends an
 * HMAC, encrypts the result and writes it back before clearing the list. The static lists and
 * scratch buffer are shared by all calls, so one cycle must finish before another begins. The
 * cycle is guarded within the JVM by synchronized methods and across processes by the file lock.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persistent per-user key cache. The cache file is encrypted with a 3DES key
 * derived from the session passphrase and protected with an HMAC-SHA1.
 */

public class NAEKeyCache
{
    private static final Logger logger = LogManager.getLogger(NAEKeyCache.class);
    /**
     * Provider name used only for the HmacSHA1 instance. The PBE key factory and cipher come from
     * the default provider lookup.
     */
    private static String _jceProvider = Config.s_JCEProvider;

    /**
     * In-memory copy of the cache, held only during one load-modify-write cycle. It is kept sorted
     * by timestamp in ascending order by addKey, so index 0 is always the oldest entry.
     */
    private static Vector cachedKeys = new Vector();
    /**
     * Counted together with cachedKeys against the maximum cache size in addKey, and emptied on
     * every load.
     */
    private static Vector pendingKeys = new Vector();
    /**
     * Shared scratch buffer for all serialization. Every writer calls reset right after
     * toByteArray, so each new record starts in an empty buffer.
     */
    private static ByteArrayOutputStream serialBuffer = new ByteArrayOutputStream();
    private static DataOutputStream serialOut = new DataOutputStream(serialBuffer);

    /*
     * Load key cache from persistent file to vector.
     * Persistent cache file structure:
     * 10 - header tag
     * 4 - length of the remaining data
     * 11 - data type(version) tag
     * 4 - length of header data
     * <header data>
     * 20 - key tag
     * 4 - length of key data
     * <key data>
     * Special header data:
     * 10 - version identifier
     * Special key data:
     * 21 - key name tag
     * 4 - length of key name 
     * <key name>
     * 22 - key material tag
     * 4 - length of key material
     * <key material>
     * 23 - timestamp tag
     * 4 - length of timestamp
     * <timestamp> 
     * 24 - key version tag
     * 4 - length of key version
     * <key version> 
     * 25 - algorithm tag
     * 4 - length of algorithm
     * <algorithm>
     * 26 - default IV tag 
     * 4 - length of tag
     * <default IV>
     */
    
    private static void loadCache(RandomAccessFile cache, char[] pswd)
    throws NAEException
    {
        // Both lists are rebuilt from scratch, so whatever a previous call left in memory never
        // mixes with the file contents.
        cachedKeys = new Vector();
        pendingKeys = new Vector();
        

        // Tracks whether a key entry is being parsed. An EOF while it is false means the file
        // ended in the middle of an entry.
        boolean dataIn = true;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte[] cacheData = null;
        try
        {
            // Returns the plaintext only after the HMAC has matched, so all parsing below works on
            // authenticated bytes.
            cacheData = decryptCache(cache, pswd);
            bais = new ByteArrayInputStream(cacheData);
            dis = new DataInputStream(bais);

            // The stream must open with tag 10.
            int tag = dis.readInt();
            if (tag != 10)
            {
                logger.error("Header tag is missing.");
                throw new NAEException("NAEKeyCache: Header tag is missing.");
            }
            // The header length covers everything after the first two ints. For example, a
            // 220-byte plaintext must declare 212.
            int len = dis.readInt();
            if (len != (cacheData.length - 8)) 
            {
                logger.error("Cache data length is wrong.");
                throw new NAEException("NAEKeyCache: Cache data length is wrong.");
            }

            tag = dis.readInt();
            if (tag != 11)
            {
                logger.error("Format version tag is missing.");
                throw new NAEException("NAEKeyCache: Format version tag is missing.");
            }
            // The length field of the version record is read to move past it but is not checked.
            // Only the version value itself must equal 10.
            len = dis.readInt();
            int version = dis.readInt();
            if (version != 10)
            {
                logger.error("Format version is invalid. Support only 1.0 version.");
                throw new NAEException("NAEKeyCache: Format version tag is invalid. " + 
                        "Support only 1.0 version.");
            }

            // There is no explicit record count. The loop ends only through an exception, and a
            // clean EOFException between records is the normal way out.
            while (true)
            {
                tag = dis.readInt();
                switch (tag)
                {
                case 20:
                    // Cleared before the entry length is read and set again only after the whole
                    // entry has been consumed, so a truncated entry is reported as invalid data.
                    dataIn = false;
                    len = dis.readInt();
                    readKeyEntries(dis, len);
                    dataIn = true;
                    break;                        
                // Tags 30 and 40 are accepted without reading any length or payload.
                case 30:
                    break;
                case 40:
                    break;
                default:
                    logger.error("Unknown data tag.");
                    throw new NAEException("NAEKeyCache: Unknown data tag.");
                }
            }
        }
        catch (EOFException eof) 
        {
            // An EOF between records means the whole file was read, and the method returns
            // normally with cachedKeys filled.
            if (!dataIn)
            {
                logger.error("Invalid data in persistent cache.");
                throw new NAEException("NAEKeyCache:Invalid data in persistent cache.");
            }
            else
            {
                logger.info("Loaded persistent key cache.");
            }
        }
        catch  (IOException io) 
        {
            logger.error("Error reading in persistent cache. {}", io);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache." 
                    + io.getMessage());
        }
        finally 
        {
            try 
            {
                if (dis != null) 
                {
                    // Both streams are over an in-memory array, so reset and close do no I/O. They
                    // only rewind to the start before closing.
                    dis.reset();
                    dis.close();
                }
                if (bais != null) 
                {
                    bais.reset();
                    bais.close();
                }
            }
            catch (IOException io) 
            {
                logger.error("Error reading in persistent cache. {}", io);
                throw new NAEException("NAEKeyCache: Error reading in persistent cache." 
                        + io.getMessage());                
            }

            // Wipes the decrypted plaintext after parsing. The parsed key objects are all that is
            // kept.
            if (cacheData != null && cacheData.length != 0) 
            { 
                for (int i = 0; i < cacheData.length; i++ ) 
                {
                    cacheData[i] = 0; 
                }
                cacheData = null; 
            }
        }
        
    }
    
    /**
     * Decrypts the whole file and checks its HMAC. The same PBE key serves as both the cipher key
     * and the MAC key. The plaintext layout is a 20-byte HmacSHA1 value followed by the serialized
     * cache, which is the exact reverse of what writeCache produces. Any crypto or I/O failure,
     * and any MAC mismatch, is rethrown as NAEException.
     */
    private static byte[] decryptCache(RandomAccessFile cache, char[] pswd) 
    throws NAEException
    {
        // The salt is derived from the passphrase itself and not stored in the file, so reading
        // and writing must build it the same way.
        byte[] saltData = {0,0,0,0,0,0,0,0};
        try 
        {
            
            // Only the low byte of each of the first eight passphrase chars is used, and unused
            // slots stay zero. For example, "ab" gives 0x61, 0x62 followed by six zeros.
            int pLen = pswd.length;
            for (int i = 0; i < pLen && i < 8; i++)
            {
                saltData[i] = (byte)pswd[i];
            }
            // "SHA" is the JCA name for SHA-1. Its 20-byte digest is cut to the first 8 bytes, the
            // salt size PBE expects.
            MessageDigest md = MessageDigest.getInstance("SHA"); 
            byte[] salt = md.digest(saltData);
            byte[] salt8 = new byte[8];
            System.arraycopy(salt, 0, salt8, 0, 8);
         
            
            // Asks for a 168-bit key, the Triple-DES key size, with 1000 iterations. writeCache
            // must use the same salt, count and length, or decryption fails with a padding error.
            PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, 168);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");       
            SecretKey key = factory.generateSecret(spec);
            spec.clearPassword();
            
            // The PBE cipher takes its salt and iteration count from this spec, and they must
            // match the key derivation above.
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt8, 1000);
            Cipher decrypt = Cipher.getInstance("PBEWithSHA1AndDESede" + 
                                                 "/CBC/PKCS5Padding");
            decrypt.init(Cipher.DECRYPT_MODE, key, pbeSpec);
         
            // The file is read as one block, starting from the current file pointer, which callers
            // leave at 0 after opening.
            byte[] cipherData = new byte[(int)cache.length()];
            cache.read(cipherData);
            byte[] data = decrypt.doFinal(cipherData);

            // The first 20 bytes are the stored MAC and the rest is the cache data. A plaintext
            // shorter than 20 bytes would fail in arraycopy.
            byte[] macValue = new byte[20];
            System.arraycopy(data, 0, macValue, 0, 20);
            byte[] cacheData = new byte[data.length - macValue.length];
            System.arraycopy(data, macValue.length, cacheData, 0, cacheData.length);
            // The combined plaintext is wiped once it has been split, and so is the salt source
            // that holds passphrase bytes.
            if (data != null && data.length != 0) 
            { 
                for (int i = 0; i < data.length; i++ ) 
                {
                    data[i] = 0; 
                }
                data = null; 
            }
            if (saltData != null && saltData.length != 0) 
            { 
                for (int i = 0; i < saltData.length; i++ ) 
                {
                    saltData[i] = 0; 
                }
                saltData = null; 
            }
            // The MAC is computed over the cache data only and not over the stored MAC.
            Mac hmac = Mac.getInstance("HmacSHA1", _jceProvider);
            hmac.init(key);
            byte[] result = hmac.doFinal(cacheData);
            // The lengths are checked first. The loop below then compares byte by byte and stops
            // at the first difference.
            if (result.length != macValue.length)
            {
                logger.error("HMAC verification failed.");
                throw new NAEException("NAEKeyCache: HMAC verification failed.");
            }
            for (int i = 0; i < result.length; i++)
            {
                if (result[i] != macValue[i])
                {
                    logger.error("HMAC verification failed.");
                    throw new NAEException("NAEKeyCache: HMAC verification failed.");
                }
            }
            return cacheData;
        }  
        catch (NoSuchPaddingException e) 
        { 
            logger.error("Not supported padding. {}", e);
            throw new NAEException("NAEKeyCache: Not supported padding. " 
                    + e.getMessage());
        } 
        catch(NoSuchAlgorithmException e) 
        {
            logger.error("Not supported algorithm. {}", e);
            throw new NAEException("NAEKeyCache: Not supported algorithm. " 
                + e.getMessage());
        } 
        catch(InvalidAlgorithmParameterException e) 
        {
            logger.error("Not supported algorithm parameter. {}", e);
            throw new NAEException("NAEKeyCache: Not supported algorithm parameter. " 
                    + e.getMessage());
        }
        catch(InvalidKeySpecException e) 
        {
            logger.error("Invalid key spec. {}", e);
            throw new NAEException("NAEKeyCache: Invalid key spec. " 
                    + e.getMessage());
        }
        catch (InvalidKeyException e) 
        {
            logger.error("Invalid key. {}", e);
            throw new NAEException("NAEKeyCache: Invalid spec. " 
                    + e.getMessage());       
        }
        catch (IOException e) 
        {
            logger.error("Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " 
                    + e.getMessage());
        }
        catch (NoSuchProviderException e) 
        {
            logger.error("Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " 
                                + e.getMessage());
        }
        catch (IllegalBlockSizeException e) 
        {
            logger.error("Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " 
                    + e.getMessage());
        }
        catch (BadPaddingException e) 
        {
            logger.error("Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " 
                    + e.getMessage());
        }
    }

    /**
     * Parses the fields of one key entry from the next length bytes. Fields may come in any order.
     * If the entry has not expired, it builds an NAESecretKey and adds it through addKey, which
     * also enforces the size limit and the sort order.
     */
    private static void readKeyEntries(DataInputStream dis, int length)
    throws NAEException
    {
        int index = 0;
        int len = 0;
        String keyName = null;
        String defaultIV = null;
        byte[] keyData = null;
        boolean saveKey = true;
        int version = 0;
        long expDate = 0;
        String algName = null;
        byte[] name = null;
        byte[] iv = null;
        try
        {
            // Each field uses 8 bytes for its tag and length ints plus its payload, and index
            // counts these until it reaches the entry length.
            while (index < length) 
            {
                int tag = dis.readInt();
                switch (tag)
                {
                case 23:
                    len = dis.readInt();
                    expDate = dis.readLong();
                    // Timestamps are in seconds. With a non-zero expiry, a key stamped 1000 with
                    // an expiry of 3600 is dropped once now passes 4600. It is still parsed fully,
                    // so the stream stays aligned.
                    long expKey = Config.s_persistCacheExpiryKeys;
                    if (expKey != 0)
                    {
                        long now = System.currentTimeMillis()/1000;
                        if (expDate + expKey < now)
                        {
                            saveKey = false;
                        }
                    }                       
                    break;
                case 21:
                    len = dis.readInt();
                    name = new byte[len];
                    dis.read(name); 
                    keyName = DalberexProvider.toString(name);
                    break;
                case 22:
                    len = dis.readInt();
                    keyData = new byte[len]; 
                    dis.read(keyData);
                    break;
                case 24:
                    len = dis.readInt();
                    version = dis.readInt();
                    break;
                case 25:
                    len = dis.readInt();
                    name = new byte[len];
                    dis.read(name); 
                    algName = DalberexProvider.toString(name);
                    break;
                case 26:
                    len = dis.readInt();
                    iv = new byte[len];
                    dis.read(iv); 
                    // The IV is stored as raw bytes but kept on the key as a hex string, and
                    // serializeKey converts it back.
                    defaultIV = DalberexProvider.byteArray2Hex(iv);
                    break;
                default:
                    logger.error("Unknown key tag.");
                    throw new NAEException("NAEKeyCache: Unknown key tag.");
                }
                // Adds the size of the field just read. The len variable holds the value read for
                // whichever field this was.
                index += 8 + len;
            }
            if (saveKey)
            {
                // Name, material and algorithm are required. Version defaults to 0, timestamp to 0
                // and IV to null when their fields are absent.
                if (keyName == null || keyData == null || algName == null)
                {
                    logger.error("Missing key data.");
                    throw new NAEException("NAEKeyCache: Missing key data.");
                }
                // Passing null as the second argument builds the key without a session.
                NAESecretKey key = new NAESecretKey(keyName, null); 
                key.setKeyData(keyData);
                key.setAlgorithm(algName);
                key.setTime(expDate);
                key.setVersion(version);
                key.setDefaultIV(defaultIV);
                addKey(key);
            }
        }
        catch (IOException e)
        {
            logger.error("Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " 
                    + e.getMessage());
        }
        finally
        {
            // The local key-material buffer is wiped whether the entry was kept, dropped or
            // failed.
            if (keyData != null && keyData.length != 0) 
            { 
                for (int i = 0; i < keyData.length; i++ ) 
                {
                    keyData[i] = 0; 
                }
                keyData = null; 
            }
                
        }
    }
    /*
     * Write cache in the persistent file and cleanup cachedKeys vector
     */
    private static void writeCache(RandomAccessFile cache, char[] pswd)
    {
        // Writes the header, the serialized keys and a leading HMAC, encrypts everything, and
        // writes it at the file pointer. Callers truncate the file first, and setLength(0) also
        // moves the pointer back to 0.
        byte[] keyData = null;
        byte[] saltData = {0,0,0,0,0,0,0,0};
        try
        {  
            // This must run before the header is written into serialBuffer, because serializeKey
            // writes into and resets the same shared buffer.
            keyData = serializeAllKeys();
            // The 12 bytes are the version record: tag 11, length 4 and value 10. For example, 200
            // bytes of keys give a header length of 212 and a plaintext of 220 bytes, which passes
            // the length check in loadCache.
            int dataLength = 12 + keyData.length;
            serialOut.writeInt(10);
            serialOut.writeInt(dataLength);
            serialOut.writeInt(11);
            serialOut.writeInt(4);
            serialOut.writeInt(10);
            serialOut.write(keyData);
            serialOut.flush();
            // Takes the plaintext and empties the shared buffer so it can be reused to assemble
            // the MAC and plaintext.
            byte[] data = serialBuffer.toByteArray();
            serialBuffer.reset();
               
            
            // Builds the salt and PBE key exactly as decryptCache does, so the file can be read
            // back with the same passphrase.
            int pLen = pswd.length;
            for (int i = 0; i < pLen && i < 8; i++)
            {
                saltData[i] = (byte)pswd[i];
            }
            MessageDigest md = MessageDigest.getInstance("SHA"); 
            byte[] salt = md.digest(saltData);
            byte[] salt8 = new byte[8];
            System.arraycopy(salt, 0, salt8, 0, 8);
            PBEKeySpec spec = new PBEKeySpec(pswd, salt8, 1000, 168);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
            SecretKey key = factory.generateSecret(spec);
            Mac hmac = Mac.getInstance("HmacSHA1", _jceProvider);
            spec.clearPassword();
            hmac.init(key);
            
            // The MAC covers the plaintext only and is placed in front of it, which is the layout
            // decryptCache splits apart.
            byte[] result = hmac.doFinal(data);
            serialBuffer.write(result);
            serialBuffer.write(data);
            data = serialBuffer.toByteArray();
            serialBuffer.reset();
      
            
            // The salt and iteration count must match the key derivation, as they do on the read
            // side.
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt8, 1000);
            Cipher encrypt = Cipher.getInstance("PBEWithSHA1AndDESede" + 
                                                 "/CBC/PKCS5Padding");
            encrypt.init(Cipher.ENCRYPT_MODE, key, pbeSpec);
            byte[] cipherData = encrypt.doFinal(data);
            
            // Written from the file pointer onward. If the file was not truncated first, stale
            // bytes could remain past the new ciphertext.
            cache.write(cipherData);
                        
            // Empties the in-memory list after each write, so every operation reloads from the
            // file.
            cachedKeys.clear();

        }  
        catch (Exception e) 
        { 
            // Every failure, including a failed write of the file, becomes an unchecked
            // NAEException. The file may then be left truncated.
            logger.error("Error writing out persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error writing out " +
                        " persistent cache. " + e.getMessage());
        }
        finally
        {
            if (keyData != null && keyData.length != 0) 
            { 
                for (int i = 0; i < keyData.length; i++ ) 
                {
                    keyData[i] = 0; 
                }
                keyData = null; 
            }
            if (saltData != null && saltData.length != 0) 
            { 
                for (int i = 0; i < saltData.length; i++ ) 
                {
                    saltData[i] = 0; 
                }
                saltData = null; 
            }
        }
    }
    
    /**
     * Joins the serialized form of every cached key in list order, which is ascending timestamp
     * order, and returns an empty array when the list is empty.
     */
    private static byte[] serializeAllKeys()
    {
        ByteArrayOutputStream keysOS = new ByteArrayOutputStream();
        try
        {
            for (int i = 0; i < cachedKeys.size(); i++)
            {
                byte[] keyData = serializeKey((NAESecretKey)cachedKeys.elementAt(i));
                keysOS.write(keyData);
            }
            return keysOS.toByteArray();
        }
        catch (IOException e)
        {
            logger.error("Error reading in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error reading in persistent cache. " +
                        e.getMessage());
        }
        finally
        {
            try
            {
                keysOS.reset();
                keysOS.close();
            }
            catch (IOException e)
            {
                logger.error("Error reading in persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error reading in persistent cache. " +
                        e.getMessage()); 
            }

        }
    }
    
    /**
     * Encodes one key as a tag-20 record wrapping its name, material, timestamp, version,
     * algorithm and an optional IV field. Each field is assembled separately in the shared buffer,
     * which is reset after each one, before the outer record is written.
     */
    private static byte[] serializeKey(NAESecretKey key)
    {
        byte[] keyAlg = DalberexProvider.toByteArray(key.getAlgorithm());
        byte[] keyData = key.getKeyData();
        // Keys without stored material are exported first, so every written entry has a material
        // field.
        if (keyData == null)
        {
            keyData = key.doXMLExport(false);
        }
        byte[] keyName = DalberexProvider.toByteArray(key.getName());
        long expiration = key.getTime();
        // A zero timestamp is replaced by the current time in seconds, so the saved entry starts
        // its expiry period now.
        if (expiration == 0)
        {
            expiration = System.currentTimeMillis()/1000;
        }
        int keyVersion = key.getKeyV();
        byte[] defaultIV = null;
        // HMAC algorithms carry no IV, so the IV field is omitted for them. readKeyEntries then
        // leaves the IV null.
        if (!key.getAlgorithm().startsWith("Hmac"))
        {
            defaultIV = DalberexProvider.hex2ByteArray(key.getDefaultIV()); 
        }
        byte[] returnData = null;
        try
        {  
            // Each field is laid out as a tag int, a length int and the payload, matching the 8 +
            // len step in readKeyEntries.
            serialOut.writeInt(21);
            serialOut.writeInt(keyName.length);
            serialOut.write(keyName);
            serialOut.flush();
            byte[] name = serialBuffer.toByteArray();
            serialBuffer.reset();
                
            serialOut.writeInt(22);
            serialOut.writeInt(keyData.length);
            serialOut.write(keyData);
            serialOut.flush();
            byte[] data = serialBuffer.toByteArray();
            serialBuffer.reset();
                  
            serialOut.writeInt(23);
            serialOut.writeInt(8);
            serialOut.writeLong(expiration);
            serialOut.flush();
            byte[] expTime = serialBuffer.toByteArray();
            serialBuffer.reset();
                
            serialOut.writeInt(24);
            serialOut.writeInt(4);
            serialOut.writeInt(keyVersion);
            serialOut.flush();
            byte[] version = serialBuffer.toByteArray();
            serialBuffer.reset();

            serialOut.writeInt(25);
            serialOut.writeInt(keyAlg.length);
            serialOut.write(keyAlg);
            serialOut.flush();
            byte[] alg = serialBuffer.toByteArray();
            serialBuffer.reset();
     
            byte[] iv = null;
            if (defaultIV != null)
            {
                serialOut.writeInt(26);
                serialOut.writeInt(defaultIV.length);
                serialOut.write(defaultIV);
                serialOut.flush();
                iv = serialBuffer.toByteArray();
                serialBuffer.reset();
            }
                
            int ivLen = 0;
            if (iv != null) 
            {
                ivLen = iv.length;
            }
                
            // The outer length is written ahead of the concatenated fields, which have already
            // been assembled.
            serialOut.writeInt(20);
            serialOut.writeInt(name.length + data.length +  
                                expTime.length + version.length + 
                                keyAlg.length + ivLen);
            serialOut.write(name);
            serialOut.write(data);
            serialOut.write(expTime);
            serialOut.write(version);
            serialOut.write(alg);
            if (iv != null)
            {
                serialOut.write(iv);
            }
            serialOut.flush();
             
            returnData = serialBuffer.toByteArray();
            serialBuffer.reset();          
        }
        catch (IOException e)
        {
            logger.error("Error writing key to persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error writing key to " +
                       " persistent cache. " + e.getMessage());
        }
        finally
        {
            if (keyData != null && keyData.length != 0) 
            { 
                for (int i = 0; i < keyData.length; i++ ) 
                {
                    keyData[i] = 0; 
                }
                keyData = null; 
            }
        }
        return returnData;
    }
    
    /*
     * Cache all active keys with the same name as key, but different versions.
     * Keys with the version equal to key version are not added to the cache.
     */
    protected static synchronized void cacheAllVersions(NAESecretKey key, String userName)
    {
        // Only versions in the Active state that differ from the key's own version are gathered,
        // and each is fetched under the name keyName#version.
        KeyInfoData[] infoData = key.getKeyInfoData(true);
        String keyName = key.getName();
        int version = key.getKeyVersion();
        NAESessionInterface session = key.getSession();
        Vector versionedKeys = new Vector();
        
        for (int i=0; i < infoData.length; i++)
        {
            // The key's own version is skipped because its caller caches it separately.
            if (version == infoData[i].getKeyVersion() ||
                    !infoData[i].getKeyVersionState().equals("Active")) 
            {
                continue;
            }
            String name = keyName + "#" + infoData[i].getKeyVersion();
            NAESecretKey secKey = NAEKey.getSecretKey(name, session);
            // The flag is turned off on each version key before its material is exported and
            // attached, so the cache record carries the material.
            secKey.setCacheOK(false);    
            byte[] data = secKey.doXMLExport(false);
            secKey.setKeyData(data);
            versionedKeys.addElement(secKey);
        }

        RandomAccessFile cache = null;
        FileLock lock = null;
        try 
        {     
            // The user name becomes the file-name suffix. Each uppercase letter is turned into '#'
            // plus its lowercase form, so names that differ only in case map to different files.
            // For example, "JSmith" becomes "#js#mith". A null name maps to "no#user".
            if (userName == null)
            {
                userName = "no#user";
            }
            else
            {
                char[] array = userName.toCharArray(); 
                StringBuffer sb = new StringBuffer( array.length * 2 ); 
                for( int i = 0; i < array.length; i++ )
                { 
                    if (Character.isUpperCase(array[i])) 
                    {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    }
                    else 
                    {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            }
        
            // Fails with NAEException if the resulting path would leave the cache directory.
            String fileName = cacheFileName(userName); 
            // The passphrase is read from the session of the given key, and a missing or empty
            // passphrase is rejected before the file is opened.
            char[] pswd = key.getSession().getPassphrase();
            if (pswd == null || pswd.length == 0)
            {
                logger.error("Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
            // Mode "rw" creates the file when it does not exist yet, and a new file has length 0,
            // so it skips loading.
            cache = new RandomAccessFile(fileName, "rw");
            FileChannel fc = cache.getChannel();
            // An exclusive lock on the whole file. It keeps other processes out during the
            // load-modify-write cycle and is released in finally.
            lock = fc.lock();
                
            if (cache.length() != 0)
            {
                loadCache(cache, pswd); 
            }
            // The file is emptied after loading and before rewriting. If encryption or the write
            // then fails, the cache file stays empty.
            cache.setLength(0);            

            for (int i = 0; i < versionedKeys.size(); i++)
            {
                addKey((NAESecretKey)versionedKeys.elementAt(i));
            }               
            // Rewrites the whole file, so entries dropped as expired while loading are gone from
            // disk after this call.
            writeCache(cache, pswd);
        }  
        catch (FileNotFoundException e) 
        { 
            logger.error("Error saving keys in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error saving keys in " +
                        "persistent cache. " + e.getMessage());
        }
        catch (IOException e) 
        { 
            logger.error("Error saving keys in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error saving keys in " +
                    "persistent cache. " + e.getMessage());
        }
        finally
        {
            try
            {
                if (lock != null)
                {
                    lock.release();
                }
                if (cache != null)
                {
                    cache.close();
                }
            }
            catch (IOException e)
            {
                logger.error("Error saving key in persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error saving key in " +
                      "persistent cache. " + e.getMessage());
            }
                
            
        }

    }
    
     
    
 
    
    /**
     * Adds one key to the user's cache file using the same lock, load, truncate and rewrite cycle
     * as cacheAllVersions. A key already present with the same name and version is left as it was.
     */
    protected static synchronized void cacheKey(String userName, NAESecretKey key)
    {
                
        RandomAccessFile cache = null;
        FileLock lock = null;
        try 
        {
            if (userName == null)
            {
                userName = "no#user";
            }
            else
            {
                char[] array = userName.toCharArray(); 
                StringBuffer sb = new StringBuffer( array.length * 2 ); 
                for( int i = 0; i < array.length; i++ )
                { 
                    if (Character.isUpperCase(array[i])) 
                    {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    }
                    else 
                    {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            } 
                
            String fileName = cacheFileName(userName); 
            char[] pswd = key.getSession().getPassphrase();
            if (pswd == null || pswd.length == 0)
            {
                logger.error("Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
            cache = new RandomAccessFile(fileName, "rw");
            FileChannel fc = cache.getChannel();
            lock = fc.lock();
            
            if (cache.length() != 0)
            {
                loadCache(cache, pswd);      
            }
            cache.setLength(0);            
            addKey(key);           
            writeCache(cache, pswd);
        }
        catch (FileNotFoundException e) 
        { 
            logger.error("Error saving key in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error saving key in " +
                    "persistent cache. " + e.getMessage());
        }
        catch (IOException e) 
        { 
            logger.error("Error saving key in persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error saving key in " +
                    "persistent cache. " + e.getMessage());
        }
        finally
        {
            try
            {
                if (lock != null)
                {
                    lock.release();
                }
                if (cache != null)
                {
                    cache.close();
                }
            }
            catch (IOException e)
            {
                logger.error("Error saving key in persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error saving key in " +
                      "persistent cache. " + e.getMessage());
            }
               
       }
    }
    
    
    /*
     * Find key with name and version of "key" in the key list,
     * or remove the key from the list when "delete" is set.
     */
    protected static synchronized NAESecretKey getKey(String userName, NAEKey key, boolean delete)
    {
                
        RandomAccessFile cache = null;
        FileLock lock = null;
        try 
        {
            if (userName == null)
            {
                userName = "no#user";
            }
            else
            {
                char[] array = userName.toCharArray(); 
                StringBuffer sb = new StringBuffer( array.length * 2 ); 
                for( int i = 0; i < array.length; i++ )
                { 
                    if (Character.isUpperCase(array[i])) 
                    {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    }
                    else 
                    {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            } 
                
            String fileName = cacheFileName(userName); 
            char[] pswd = key.getSession().getPassphrase();
            if (pswd == null || pswd.length == 0)
            {
                logger.error("Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
            cache = new RandomAccessFile(fileName, "rw");
            FileChannel fc = cache.getChannel();
            lock = fc.lock();
            
            if (cache.length() != 0)
            {
                loadCache(cache, pswd);      
            }
            
            // The file is truncated and rewritten even for a lookup, so every read also removes
            // expired entries from disk.
            cache.setLength(0);
            NAESecretKey returnKey = null; 
            // With delete set, all entries with this name are removed and null is returned.
            // Otherwise the entry matching the name and version is looked up.
            if (delete)
            {
                removeKey(key.getName());
            }
            else 
            {
                returnKey = findKey(key.getName(), key.getKeyV());
            }
            // The key found is kept in the returned reference while writeCache clears the list.
            writeCache(cache, pswd);
            return returnKey;
        }
        catch (FileNotFoundException e) 
        { 
            logger.error("Error getting key from persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error getting key from " +
                    "persistent cache. " + e.getMessage());
        }
        catch (IOException e) 
        { 
            logger.error("Error getting key from persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error getting key from " +
                    "persistent cache. " + e.getMessage());
        }
        finally
        {
            try
            {
                if (lock != null)
                {
                    lock.release();
                }
                if (cache != null)
                {
                    cache.close();
                }
            }
            catch (IOException e)
            {
                logger.error("Error getting key from persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error getting key from " +
                      "persistent cache. " + e.getMessage());
            }
             
            
       }
    }
    
    /*
     * Insert key ordered by its timestamp, skipping keys already cached
     * with the same name and version.
     */
    private static void addKey(NAESecretKey key)
    {
       
        // When the limit is reached, the oldest entry at index 0 is evicted before the duplicate
        // check, so even an insert that is later skipped as a duplicate can evict an entry.
        if (cachedKeys.size() + pendingKeys.size() >= Config.s_persistCacheMaxSize)
        {
            cachedKeys.removeElementAt(0);
        }
        
        int i = 0;
  
        String keyName = key.getName();
        int version = key.getKeyV();
        // A version of -1 is kept as is. Otherwise the full version lookup is tried, falling back
        // to the stored version if it throws.
        if (version != -1)
        {
            try
            {
                version = key.getKeyVersion();
            }
            catch (NAEException e)
            {
                version = key.getKeyV();
            }
        }
        // An entry with the same name and version is left unchanged, and the new key is discarded.
        for (i = 0; i < cachedKeys.size(); i++)
        {
            String name = ((NAESecretKey)cachedKeys.elementAt(i)).getName();
            int v = ((NAESecretKey)cachedKeys.elementAt(i)).getKeyV();
            if (keyName.equals(name) && version == v)
            {
                return;
            }
        }
        
        long keyTime = key.getTime();
        // Inserts before the first entry with a later timestamp, so entries with equal timestamps
        // keep their arrival order. For example, with times 100 and 300, a key stamped 200 goes to
        // index 1.
        for (i = 0; i < cachedKeys.size(); i++)
        {
            if (keyTime < ((NAESecretKey)cachedKeys.elementAt(i)).getTime())
            {
                cachedKeys.add(i, key);
                break;
            }
        }

        // If no later entry was found, the loop ran to the end, and the key is appended as the
        // newest.
        if (i == cachedKeys.size())
        {
            cachedKeys.add(key);
        }
    }
    
    /**
     * Prints every cached entry for the user to standard output. Loading drops expired keys and
     * trims the cache to its size limit, and the file is then rewritten with the result.
     */
    protected static void printSecretKeys(String userName, char[] pswd)
    {
        RandomAccessFile cache = null;
        FileLock lock = null;
        try 
        {     
            if (userName == null)
            {
                userName = "no#user";
            }
            else
            {
                char[] array = userName.toCharArray(); 
                StringBuffer sb = new StringBuffer( array.length * 2 ); 
                for( int i = 0; i < array.length; i++ )
                { 
                    if (Character.isUpperCase(array[i])) 
                    {
                        sb.append('#');
                        sb.append(Character.toLowerCase(array[i]));
                    }
                    else 
                    {
                        sb.append(array[i]);
                    }
                }
                userName = sb.toString();
            } 
            String fileName = cacheFileName(userName); 
            if (pswd == null || pswd.length == 0)
            {
                logger.error("Passphrase is not set for persistent cache.");
                throw new NAEException("NAEKeyCache: persistent cache passphrase is not set.");
            }
            cache = new RandomAccessFile(fileName, "rw");
            FileChannel fc = cache.getChannel();
            lock = fc.lock();
            
            if (cache.length() != 0)
            {
                loadCache(cache, pswd);
                
            }
            cache.setLength(0);
                
            for (int i = 0; i < cachedKeys.size(); i++)
            {
                // Stored timestamps are in seconds, and Date expects milliseconds.
                long stamp = ((NAESecretKey)cachedKeys.elementAt(i)).getTime()*1000;
                System.out.print("Key name : " + 
                        ((NAESecretKey)cachedKeys.elementAt(i)).getName() + "; ");
                // A version of 0 is treated as unversioned and is not printed.
                if (((NAESecretKey)cachedKeys.elementAt(i)).getKeyV() != 0)
                {
                System.out.print(" Key version : " + 
                        ((NAESecretKey)cachedKeys.elementAt(i)).getKeyV());   
                }
                System.out.println(" Key Algorithm : " + 
                        ((NAESecretKey)cachedKeys.elementAt(i)).getAlgorithm() + 
                        ";  Key timestamp : " + (new Date(stamp)).toString());
            }

            // Rewrites the file with the entries that were loaded.
            writeCache(cache, pswd);
       }
        catch (FileNotFoundException e) 
        { 
            logger.error("Error printing key from persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error printing key from " +
                    "persistent cache. " + e.getMessage());
        }
        catch (IOException e) 
        { 
            logger.error("Error printing key from persistent cache. {}", e);
            throw new NAEException("NAEKeyCache: Error printing key from " +
                     "persistent cache. " + e.getMessage());
        }
        finally
        {
            try
            {
                if (lock != null)
                {
                    lock.release();
                }
                if (cache != null)
                {
                    cache.close();
                }
            }
            catch (IOException e)
            {
                logger.error("Error printing key from persistent cache. {}", e);
                throw new NAEException("NAEKeyCache: Error printing key from " +
                      "persistent cache. " + e.getMessage());
            }    
        }
    }
    

    /**
     * Looks up a key by name. A version of -1 or 0 means the caller asks for no specific version.
     * In that case the first unversioned match is returned at once, and otherwise the versioned
     * match with the highest version wins. Returns null when the name is not present.
     */
    private static NAESecretKey findKey(String keyName, int keyVersion)
    {
        NAESecretKey tempKey = null;
        for (int i = 0; i < cachedKeys.size(); i++)
        {
            if (((NAESecretKey)cachedKeys.elementAt(i)).getName().equals(keyName))
            {
                if (keyVersion == -1 || keyVersion == 0)
                {
                    if (!((NAESecretKey)cachedKeys.elementAt(i)).isVersioned())
                    {
                        return (NAESecretKey)cachedKeys.elementAt(i);
                    }
                    // For example, versioned entries 2, 5 and 3 leave the entry with version 5 in
                    // tempKey.
                    if (tempKey == null ||
                            tempKey.getKeyV() < 
                                    ((NAESecretKey)cachedKeys.elementAt(i)).getKeyV())
                    {
                        tempKey = (NAESecretKey)cachedKeys.elementAt(i);
                    }
                }
                else 
                {
                    // For a specific version, only an exact match counts, and there is no fallback
                    // to another version.
                    if (((NAESecretKey)cachedKeys.elementAt(i)).getKeyV() == keyVersion)
                    {
                        return (NAESecretKey)cachedKeys.elementAt(i);
                    }
                }
            }
         }
        return tempKey;
    }

    /**
     * Builds the cache path as directory + "keycache_" + user name. The path is rejected unless
     * its canonical form has the same parent directory as the canonical prefix and starts with the
     * prefix's last name component. For example, a user name with a separator creates a deeper
     * directory and is refused. The path returned is the one as built, not the canonical one.
     */
    private static String cacheFileName(String userName) throws IOException
    {
        String prefix = Config.s_persistCacheDirectory + "keycache_";
        String fileName = prefix + userName;
        // Both paths are canonicalized first, so "." and ".." parts and symbolic links are
        // resolved before they are compared.
        File base = new File(prefix).getCanonicalFile();
        File file = new File(fileName).getCanonicalFile();
        File parent = file.getParentFile();
        if (parent == null || !parent.equals(base.getParentFile())
                || !file.getName().startsWith(base.getName()))
        {
            logger.error("Invalid user name for persistent cache.");
            throw new NAEException("NAEKeyCache: invalid user name for persistent cache.");
        }
        return fileName;
    }

    /**
     * Removes entries with this name. An unversioned entry ends the scan after it is removed. For
     * versioned entries the scan continues, so every version with this name is removed.
     */
    private static void removeKey(String keyName)
    {
        for (int i = 0; i < cachedKeys.size(); i++)
        {
            if (((NAESecretKey)cachedKeys.elementAt(i)).getName().equals(keyName))
            {
                 NAESecretKey removed = (NAESecretKey)cachedKeys.remove(i);
                 if (!removed.isVersioned())
                 {
                     break;
                 }
                 // stay on the same index, the next element moved into it
                 i--;
            }
         }
    }
    
}
