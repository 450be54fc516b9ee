package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.security.nae.NAEException;

import java.io.IOException;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadBalancerFactory {

    public enum BalancerType {
        XML, KMIP
    };
    private static final Logger logger = LogManager.getLogger(LoadBalancerFactory.class);

    /**
     * Uses XML ports and no caller certificate, so the alias and passphrases all come from Config.
     */
    public static AbstractLoadBalancer[] createLoadBalancer() throws IOException {
        return createLoadBalancer(BalancerType.XML, null, null);
    }

    public static AbstractLoadBalancer[] createLoadBalancer(BalancerType type) throws IOException {
        return createLoadBalancer(type, null, null);
    }

    public static AbstractLoadBalancer[] createLoadBalancer(BalancerType type, String certAlias, String certPass)
            throws IOException {
        // Every slot stays null when s_lbalg names neither round-robin nor random, since only
        // those two branches fill it.
        AbstractLoadBalancer[] toReturn = new AbstractLoadBalancer[Config.s_loadBalancersNumber];
        logger.entry();
        // a passed certAlias overrides the configured client cert alias
        String useCertAlias = null;
        String usePassword = null;
        String keyStoreLocation = null;
        String keyStorePass = null;
        Vector passphrase = null;
        

        // Decided once before the loop: isProtocolEnabled reads only the first protocol entry, yet
        // the result governs decryption for every balancer.
        boolean passPhraseEnabled = Config.s_isPassphraseObsfuscationEnabled && isProtocolEnabled();
        if (passPhraseEnabled) {
            if (certPass != null) {    // decrypt the given passphrase
                certPass = decryptPassword(certPass);
            } else {                   // decrypt the configured passphrases
                passphrase = decryptPassphrases(Config.s_clientCertPass);
            }
        } else if (certPass == null) {
            // A caller passphrase leaves passphrase null here, so that one certPass is used for
            // every balancer.
            passphrase = Config.s_clientCertPass;
        }
        for (int i = 0; i < Config.s_loadBalancersNumber; i++) {
            // useCertAlias lives outside the loop, so when Config lists fewer aliases than
            // balancers the later ones keep the last alias read: with three balancers and two
            // aliases, balancer 2 reuses alias 1. keyStoreLocation and keyStorePass carry over the
            // same way.
            if (certAlias != null || Config.s_clientCertAlias.size() > i) {
                useCertAlias = certAlias != null ? certAlias
                        : (String) Config.s_clientCertAlias.elementAt(i);
            }
            
            // A per-index passphrase wins; otherwise certPass is used, which is null when no
            // caller passphrase was given and the configured list is shorter than the balancer
            // count or came back empty.
            if (passphrase != null &&  passphrase.size() > i) {
                usePassword = (String) passphrase.elementAt(i);
            } else {
                usePassword = certPass;
            }
            
            if (Config.s_keyStoreLocation.size() > i) {
                keyStoreLocation = (String) Config.s_keyStoreLocation.elementAt(i);
            }
            
            if (Config.s_keyStorePass.size() > i) {
                keyStorePass = (String) Config.s_keyStorePass.elementAt(i);
                if (passPhraseEnabled) {
                    keyStorePass = decryptPassword(keyStorePass);
                }
            }
            
            // The name is matched ignoring case, so Round-Robin also selects RoundRobinBalancer;
            // the port is read at index i from s_port for XML and from s_kmip_port for KMIP.
            if (Config.s_lbalg.equalsIgnoreCase("round-robin")) {
                toReturn[i] = new RoundRobinBalancer(Config.s_usePersistentConn, Config.s_IP[i],
                        type == BalancerType.XML ? ((Integer) Config.s_port.elementAt(i)).intValue()
                                : ((Integer) Config.s_kmip_port.elementAt(i)).intValue(),
                        ((Integer) Config.s_protocol.elementAt(i)).intValue(),
                        ((Integer) Config.s_sizeOfPool.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectTimeout.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectReadTimeout.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectIdleTimeout.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectRetryInterval.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectRetryTimeout.elementAt(i)).intValue(), useCertAlias,
                        usePassword, keyStoreLocation, keyStorePass, Config.s_verifySSLCert, Config.s_handshakeTimeout);
            } else if (Config.s_lbalg.equalsIgnoreCase("random")) {
                toReturn[i] = new RandomBalancer(Config.s_usePersistentConn, Config.s_IP[i],
                        type == BalancerType.XML ? ((Integer) Config.s_port.elementAt(i)).intValue()
                                : ((Integer) Config.s_kmip_port.elementAt(i)).intValue(),
                        ((Integer) Config.s_protocol.elementAt(i)).intValue(),
                        ((Integer) Config.s_sizeOfPool.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectTimeout.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectReadTimeout.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectIdleTimeout.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectRetryInterval.elementAt(i)).intValue(),
                        ((Integer) Config.s_connectRetryTimeout.elementAt(i)).intValue(), useCertAlias,
                        usePassword, keyStoreLocation, keyStorePass, Config.s_verifySSLCert, Config.s_handshakeTimeout);
            }
        }
        logger.exit(toReturn);
        return toReturn;
    }



    /**
     * Returns true only when the first configured protocol value is 1; 0 and every other value
     * give false.
     */
    private static boolean isProtocolEnabled() {
        int protocol = ((Integer) Config.s_protocol.elementAt(0)).intValue();
        if (protocol == 0)
            return false;
        else if (protocol == 1)
            return true;
        return false;
    }

    private static String decryptPassword(String certPass) {
        return ObfuscationUtility.decrypt(certPass);
    }

    /**
     * Decrypts each passphrase in order, so index i of the result matches index i of Config; null
     * or empty input yields an empty vector, and a decryption failure is logged and rethrown as an
     * unchecked NAEException, aborting the whole factory call.
     */
    private static Vector decryptPassphrases(Vector clientCertPass) {
        logger.entry();
        Vector tmp = new Vector();
        if(clientCertPass != null && clientCertPass.size() > 0) {               
            for (Object obj : clientCertPass) {              
                try {
                    String result = ObfuscationUtility.decrypt((String) obj);                  
                    tmp.add(result);

                } catch (Exception ex) {
                    logger.warn("Error while Decryption : "+ex.getMessage());
                    throw new NAEException("Error while Decryption : "+ex.getMessage());
                }
            }
            logger.exit();
            return tmp;
        }
        return tmp;
    }

}
