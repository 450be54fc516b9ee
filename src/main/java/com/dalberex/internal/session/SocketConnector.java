/*
 * Builds plain and TLS client sockets for the session layer, calling socket and SSL APIs through
 * reflected Method and Constructor handles. The static initializer resolves those handles once:
 * timed connect support from java.net, and the TLS context, key manager and trust manager
 * factories from javax.net.ssl, or from com.sun.net.ssl when SSLContext cannot be loaded.
 * createSocket and createSSLSocket connect with a timeout through those handles and fall back to
 * the simple constructor or factory call when they are unavailable. getSSLSocketFactory assembles
 * the factory that createSSLSocket consumes. The instance is also the handshake listener, and its
 * two flags are shared between the listener callback, the timer task and createSSLSocket.
 */
package com.dalberex.internal.session;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * helper class to handle dealing with reflection and sockets
 * 
 */
public class SocketConnector implements HandshakeCompletedListener
{
	// socket related methods and classes
	static Constructor socketConstructor;

	/**
	 * Two-argument (String, int) constructor, used with connectMethod to build the target address.
	 */
	static Constructor inetSocketAddressConstructor;

	/**
	 * Socket.connect(SocketAddress, int). Null acts as the switch that makes both create methods
	 * skip the timed connect.
	 */
	static Method connectMethod;

	// ssl socket factory related methods and classes
	static Method createSocketFactoryMethod;

	// ssl context related methods and classes
	static Method sslContextGetInstance;

	/**
	 * Looked up with the array types of the chosen package, so it accepts KeyManager[],
	 * TrustManager[] and a SecureRandom.
	 */
	static Method sslContextInit;

	static Method sslContextGetProvider;

	static Method sslContextGetSocketFactory;

	// keymanagerfactory related methods and classes
	static Method keyManagerFactoryGetDefaultAlgorithm;

	/**
	 * getDefaultAlgorithm and getInstance are static, so they are invoked with a null target; init
	 * and getKeyManagers need a factory instance.
	 */
	static Method keyManagerFactoryGetInstance;

	static Method keyManagerFactoryInit;

	static Method keyManagerFactoryGetKeyManagers;

	// trustmanagerfactory related methods and classes
	static Method trustManagerFactoryGetDefaultAlgorithm;

	static Method trustManagerFactoryGetInstance;

	static Method trustManagerFactoryInit;

	static Method trustManagerFactoryGetTrustManagers;

	// good old logging
	private static final Logger logger = LogManager.getLogger(SocketConnector.class);
	
    /**
     * Set only by handshakeCompleted and read by the timer task and by createSSLSocket's error
     * branch.
     */
    private boolean handshakeDone = false;
    
    /**
     * Set by the timer task only when it cannot close the socket, because close threw or the
     * socket was null.
     */
    private boolean handshakeTimedOut = false;

	/**
	 * Runs once when the class loads. The socket block and the SSL blocks have separate try
	 * blocks, so a failure in one leaves the other's handles usable.
	 */
	static
	{
		// lets try to setup socket related reflection

		try
		{
			logger.debug(System.getProperty("java.vm.vendor"));
			logger.debug(System.getProperty("java.version")); // get java
																// version
																// number

			Class inetClass = Class.forName("java.net.InetSocketAddress");
			Class sockAddrClass = Class.forName("java.net.SocketAddress");
			Class sockClass = Class.forName("java.net.Socket");
			// Loaded only to fail early if SocketFactory is absent; the Class result is not kept.
			Class.forName("javax.net.SocketFactory");

			inetSocketAddressConstructor = inetClass.getConstructor(new Class[]
			{ String.class, Integer.TYPE });

			connectMethod = Socket.class.getMethod("connect", new Class[]
			{ sockAddrClass, Integer.TYPE });

			socketConstructor = sockClass.getConstructor(new Class[] {});

			createSocketFactoryMethod = SocketFactory.class.getMethod("createSocket", new Class[] {});

		}
		catch (Exception e)
		{
			// problem... set the connect method to null and use the old
			// socket connection method
			logger.debug("set connectMethod to null due to exception {}", e);

			// Handles assigned before the failure keep their values, but a null connectMethod
			// makes both create methods use their untimed fallback.
			connectMethod = null;
		}

		// now lets try to setup at least some ssl stuff.
		// we'll check for both sun ssl classes and jdk ssl providers too.

		String sslPackage = "com.sun.net.ssl."; // set the default ssl package
		// to the compatibility
		// one, sun's compability
		// one.

		// try the jdk java ssl library.
		try
		{
			Class.forName("javax.net.ssl.SSLContext");

			// Switched only when SSLContext loads, so every later lookup uses one package prefix
			// and the managers, factories and context come from the same package.
			sslPackage = "javax.net.ssl.";
		}
		catch (Exception e)
		{
			// no jdk ssl stuff, will default to sun
			logger.debug("cannot load SSLContext Class: {}", e);
		}

		// A failure here leaves the later SSL handles null. getSSLSocketFactory then hits an
		// exception when it invokes them and falls back to the default SSL factory.
		try
		{

			// find the sun(or jdk) trustmanagerfactory class and load relevant
			// methods
			Class trustManagerFactoryClass = Class.forName(sslPackage + "TrustManagerFactory");

			trustManagerFactoryGetDefaultAlgorithm = trustManagerFactoryClass.getMethod("getDefaultAlgorithm", (Class[]) null);

			trustManagerFactoryGetInstance = trustManagerFactoryClass.getMethod("getInstance", new Class[]
			{ String.class });

			trustManagerFactoryInit = trustManagerFactoryClass.getMethod("init", new Class[]
			{ KeyStore.class });

			trustManagerFactoryGetTrustManagers = trustManagerFactoryClass.getMethod("getTrustManagers", (Class[]) null);

			// find the sun(or jdk) keymanagerfactory class and load relevant
			// methods
			Class keyManagerFactoryClass = Class.forName(sslPackage + "KeyManagerFactory");

			keyManagerFactoryGetDefaultAlgorithm = keyManagerFactoryClass.getMethod("getDefaultAlgorithm", (Class[]) null);

			keyManagerFactoryGetInstance = keyManagerFactoryClass.getMethod("getInstance", new Class[]
			{ String.class });

			keyManagerFactoryInit = keyManagerFactoryClass.getMethod("init", new Class[]
			{ KeyStore.class, char[].class });

			keyManagerFactoryGetKeyManagers = keyManagerFactoryClass.getMethod("getKeyManagers", (Class[]) null);

			// find the sun(or jdk) sslcontext class and load relevant methods
			Class sslContextClass = Class.forName(sslPackage + "SSLContext");
			Class trustManagerArrayClass;
			Class keyManagerArrayClass;

			// next 2 lines are a kludge to load arrays of both sun and javax
			// manager classes

			trustManagerArrayClass = Array.newInstance(Class.forName(sslPackage + "TrustManager"), 0).getClass();

			keyManagerArrayClass = Array.newInstance(Class.forName(sslPackage + "KeyManager"), 0).getClass();

			sslContextGetInstance = sslContextClass.getMethod("getInstance", new Class[]
			{ String.class });

			sslContextInit = sslContextClass.getMethod("init", new Class[]
			{ keyManagerArrayClass, trustManagerArrayClass, SecureRandom.class });

			sslContextGetProvider = sslContextClass.getMethod("getProvider", (Class[]) null);

			sslContextGetSocketFactory = sslContextClass.getMethod("getSocketFactory", (Class[]) null);

		}
		catch (Exception ex)
		{
			logger.catching(ex);
			logger.warn("SSL not configured.");
		}

	}
	
	/**
	 * This is an inner class rather than a static one, so run() reads and writes the enclosing
	 * connector's handshake flags.
	 */
	class HandshakeTimeoutTask extends TimerTask {

        private SSLSocket socket = null;

        public HandshakeTimeoutTask(SSLSocket socket) {          
            this.socket = socket;
        }

        @Override
        public void run() {
            logger.debug("Handshake timer expired.");
            // Closing the socket makes a startHandshake still blocked in createSSLSocket fail with
            // an IOException, which ends the wait at the timeout.
            if (!handshakeDone) {
                logger.debug("Handshake did not complete.");
                if (socket != null) {
                    try {
                        logger.debug("Closing socket.");
                        socket.close();
                    } catch (IOException ioe) {
                        logger.error("Exception closing socket: {}", new Object[] { ioe.toString() });
                        handshakeTimedOut = true;
                    }
                } else {
                    logger.error("Socket is null.");
                    handshakeTimedOut = true;
                }
            }
        }
    }

	// create new socket and connect it.
	Socket createSocket(String IP, int port, int connectionTimeout) throws java.io.IOException
	{
		logger.debug("IP = {}", new Object[] { IP });
		logger.debug("port = {}",  new Object[] { Integer.valueOf(port) });

		// Reflective path: the connect timeout is in milliseconds, and Socket.connect treats 0 as
		// no timeout.
		if (this.connectMethod != null)
		{
			try
			{
				Object sockAddr = inetSocketAddressConstructor.newInstance(new Object[]
				{ IP, new Integer(port) });

				Socket socket = (Socket) socketConstructor.newInstance((Object[]) null);

				// SO_REUSEADDR has to be set before the socket is bound, and connect performs the
				// bind, so this must come first.
				socket.setReuseAddress(true);

				connectMethod.invoke(socket, new Object[]
				{ sockAddr, new Integer(connectionTimeout) });

				return socket;
			}
			catch (InvocationTargetException e)
			{
				// Unwraps the reflective wrapper so callers see the IOException or runtime
				// exception that connect itself raised.
				if (e.getTargetException() instanceof IOException)
				{
					logger.warn("IOException: {}",  new Object[] { e.getTargetException().getMessage() });

					throw (IOException) e.getTargetException();
				}
				else
				{
					throw (RuntimeException) e.getTargetException();
				}

			}
			catch (InstantiationException e)
			{
				// Both reflective setup failures are only logged, and control falls through to the
				// untimed constructor below.
				logger.warn("InstantiationException {}", e);
			}
			catch (IllegalAccessException e)
			{
				logger.warn("IllegalAccessException {}", e);
			}
		}

		// Reached when connectMethod is null or reflection failed; this path applies no connect
		// timeout.
		return new Socket(IP, port);

	}

	@Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        logger.debug("SSL Handshake completed.");
        this.handshakeDone = true;
        SSLSocket  socket = event.getSocket();
        socket.removeHandshakeCompletedListener(this);
    }
    
    // create ssl socket and connect it.
	Socket createSSLSocket(String IP, int port, int connectionTimeout, SocketFactory factory, boolean verifySSLCert, final long handshakeTimeout) throws java.io.IOException
	{
		logger.debug("IP = {}", new Object[] { IP});
		logger.debug("port = {}", new Object[] {Integer.valueOf(port)});
		logger.debug("connectMethod = {}", new Object[] {connectMethod});

		if (this.connectMethod != null)
		{
			try
			{
				Object sockAddr = inetSocketAddressConstructor.newInstance(new Object[]
				{ IP, new Integer(port) });

				// The no-argument createSocket returns an unconnected socket. The cast requires
				// the factory to produce SSLSocket instances, as getSSLSocketFactory's factories
				// do.
				SSLSocket socket = (SSLSocket) createSocketFactoryMethod.invoke(factory, (Object[]) null);

				socket.setReuseAddress(true);

				connectMethod.invoke(socket, new Object[]
				{ sockAddr, new Integer(connectionTimeout) });
				
				// With a timeout of 0 or less no explicit handshake runs here, and SSLSocket
				// starts it on the first read or write instead.
				if(handshakeTimeout > 0)
				{
				    // The listener is registered before startHandshake so that completion sets
				    // handshakeDone.
				    socket.addHandshakeCompletedListener(this);
				    // Start the timer 
    		        Timer timer = new Timer();
    		        // For example, with handshakeTimeout 5000 the task runs after 5 s and closes
    		        // the socket if handshakeDone is still false. Each call creates its own Timer,
    		        // and both exit paths cancel it.
    		        timer.schedule(new HandshakeTimeoutTask(socket), handshakeTimeout);
    		        // start the handshake, should complete within alloted time
			        try {
			            socket.startHandshake();
			            // if everything is good cancel timer, so connection timeout doesn't get triggered.
			            timer.cancel();
			            timer = null;
			        } catch (IOException ioe) {
			            // The first branch also covers the case where the timer closed the socket
			            // successfully, since handshakeTimedOut stays false then. The last branch
			            // means the task could not close the socket.
			            if (!this.handshakeDone && !this.handshakeTimedOut) {
	                        logger.error("SSL handshake did not complete within alloted time {}", ioe);
	                    } else if (!this.handshakeTimedOut){
			    		    logger.error("error during SSL handshake {}", ioe);
			    		} else {
			    		    logger.error("error during invocation of SSL handshake timer {}", ioe);
                        }
			            timer.cancel();
			            timer = null;					    
			            throw ioe;
			        }
				}		        
				// Hostname verification
				if (verifySSLCert) {
				    logger.debug("Verifying server SSL certificate.");
				    // Runs after the connect and any timed handshake, checking the server
				    // certificate against the IP string the caller passed.
				    ServerCertVerifier.verify(socket, IP);
				}

				return socket;
			}
			catch (InvocationTargetException e)
			{
				if (e.getTargetException() instanceof IOException)
				{
					logger.warn("IOException: {}", new Object[] {e.getTargetException().getMessage()});

					throw (IOException) e.getTargetException();
				}
				else
				{
					throw (RuntimeException) e.getTargetException();
				}

			}
			catch (InstantiationException e)
			{
				logger.warn("InstantiationException {}", e);
			}
			catch (IllegalAccessException e)
			{
				logger.warn("IllegalAccessException {}", e);
			}
		}
		
		if(handshakeTimeout > 0)
		{
		    // Without the reflective connect there is no point at which to time the handshake, so
		    // a positive timeout is rejected rather than silently ignored.
		    throw new IOException("This version does not support SSL handshake timeout.");
		}
		        
		// Untimed factory connect, used when connectMethod is null or reflection failed.
		return factory.createSocket(IP, port);

	}

	/**
	 * Uses the provider-specific generator only when that provider is registered; any failure to
	 * obtain it falls back to a default SecureRandom.
	 */
	private SecureRandom createSecureRandom()
	{
		SecureRandom secureRandom = null;

		if (Security.getProvider("CryptixRandom") != null)
		{ // vendors might provide this
			// system random, try to load it

			try
			{
				secureRandom = SecureRandom.getInstance("DevRandom", "CryptixRandom");
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				secureRandom = new SecureRandom();
			}
		}
		else
		{
			secureRandom = new SecureRandom();
		}

		return secureRandom;
	}

	private KeyStore loadKeyStore(String certAlias, String password, String storeFile, String storePass) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException
	{

		// The keystore type comes from the standard JSSE system property and defaults to JKS.
		String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", "JKS");

		logger.debug("keyStoreType = {}",  new Object[] {keyStoreType});

		KeyStore keystore = KeyStore.getInstance(keyStoreType);

		// Empty or null arguments fall back to the standard javax.net.ssl system properties, first
		// the password, then the file.
		if (storePass == null || storePass.equals(""))
		{
			storePass = System.getProperty("javax.net.ssl.keyStorePassword");
		}
		
		if (storeFile == null || storeFile.equals(""))
		{
			storeFile = System.getProperty("javax.net.ssl.keyStore");
		}

		FileInputStream storeStream = null;
		char[] passwdA = null;

		if (storeFile != null && !storeFile.equals(""))
		{
			storeStream = new java.io.FileInputStream(storeFile);
		}

		if (storePass != null)
		{
			passwdA = storePass.toCharArray();
		}

		// When no file resolves, load is never called and the keystore stays uninitialized, so
		// later accesses throw KeyStoreException and getSSLSocketFactory handles it according to
		// certAlias.
		if (storeStream != null)
		{
			try
			{
				keystore.load(storeStream, passwdA);
			}
			finally
			{
				storeStream.close();
			}
		}

		// Deletes from the in-memory keystore every alias that is not the alias of a certificate
		// in certAlias's chain, so the key manager can only present that client certificate. For
		// example, with aliases a, b and c where b's chain maps to b and c, a is deleted. An
		// unknown certAlias gives a null chain, so every alias is deleted.
		if (certAlias != null && !certAlias.equals(""))
		{

			Certificate clientCertChain[] = keystore.getCertificateChain(certAlias);

			Enumeration aliases = keystore.aliases();

			while (aliases.hasMoreElements())
			{
				String alias = (String) aliases.nextElement();

				boolean found = false;

				for (int i = 0; clientCertChain != null && i < clientCertChain.length; i++)
				{

					String clientCertAlias = keystore.getCertificateAlias(clientCertChain[i]);

					if (alias.equals(clientCertAlias))
					{
						found = true;
					}
				}

				if (!found)
				{
					keystore.deleteEntry(alias);
				}
			}
		}

		return keystore;
	}

	protected SocketFactory getSSLSocketFactory(String certAlias, String password, String keyStore, String keyStorePass)
	{
		SocketFactory factory = null;
		try
		{

			// time to do fancy reflection stuff with this big mess of methods
			// i've caught myself in.

			Object kmf;

			Object km = null;

			Object tmf;

			Object tm = null;

			try
			{

				KeyStore keystore = loadKeyStore(certAlias, password, keyStore, keyStorePass);

				// Same file with a null alias, so no entries are filtered and every certificate in
				// the store becomes trusted.
				KeyStore truststore = loadKeyStore(null, null, keyStore, keyStorePass);

				String keyStoreAlgo = (String) keyManagerFactoryGetDefaultAlgorithm.invoke(null, (Object[]) null);

				logger.debug("keyStoreAlgo = {}", new Object[] {keyStoreAlgo}); // typically
																			// SunX509
				String trustStoreAlgo = (String) trustManagerFactoryGetDefaultAlgorithm.invoke(null, (Object[]) null);

				logger.debug("trustStoreAlgo = {}", new Object[] { trustStoreAlgo}); // typically
																		// PKIX

				kmf = keyManagerFactoryGetInstance.invoke(null, new Object[]
				{ keyStoreAlgo });

				tmf = trustManagerFactoryGetInstance.invoke(null, new Object[]
				{ trustStoreAlgo });

				// Key password precedence is the password argument, then keyStorePass, then the
				// javax.net.ssl.keyStorePassword property, otherwise null.
				char[] certPass = null;

				if (password != null && !password.equals(""))
				{
					certPass = password.toCharArray();
				}
				else if (keyStorePass != null && !keyStorePass.equals(""))
				{
					certPass = keyStorePass.toCharArray();
				}else {			
					String passwd = System.getProperty("javax.net.ssl.keyStorePassword");		

					if (passwd != null && !passwd.equals(""))
					{
						certPass = passwd.toCharArray();					
					} else {
						logger.debug("No password found");
					}				
				} 

				keyManagerFactoryInit.invoke(kmf, new Object[]
				{ keystore, certPass });

				km = keyManagerFactoryGetKeyManagers.invoke(kmf, (Object[]) null);

				trustManagerFactoryInit.invoke(tmf, new Object[]
				{ truststore });

				tm = trustManagerFactoryGetTrustManagers.invoke(tmf, (Object[]) null);

			}
			catch (Exception e)
			{

				logger.debug("Got exception {}", e);

				// With no cert alias the failure is tolerated, and the managers not yet obtained
				// stay null; SSLContext.init then uses the installed default managers for any null
				// array.
				if (certAlias == null || certAlias.equals(""))
				{

					logger.debug("Exception was expected due to null certAlias");
				}
				else
				{
					throw e;
				}
			}

			// The context is requested for the generic "TLS" protocol name.
			Object context = sslContextGetInstance.invoke(null, new Object[]
			{ "TLS" });

			sslContextInit.invoke(context, new Object[]
			{ km, tm, createSecureRandom() });

			factory = (SocketFactory) sslContextGetSocketFactory.invoke(context, (Object[]) null);

		}
		catch (Exception ex)
		{
			logger.catching(ex);
			logger.warn("Error during factory creation of certAlias \"{}\". Using default SSL factory instead. ", new Object[] { certAlias});

			// Any failure, including one rethrown from the keystore step when a cert alias was
			// given, yields the JVM default SSL factory instead of an exception.
			factory = javax.net.ssl.SSLSocketFactory.getDefault();

		}

		return factory;
	}

}
