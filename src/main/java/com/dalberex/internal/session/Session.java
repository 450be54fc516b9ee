/*
 * Provides pooled, authenticated connections to NAE servers spread over several load balancers. A
 * constructor stores the balancers and, when given credentials, builds one auth token per balancer
 * and maps every configured server IP to its balancer's token. It then eagerly acquires and frees
 * one connection. The synchronized getters choose a starting balancer and cycle through balancers
 * until one hands out a connection, bounded by the retry period. They then authenticate it through
 * authenticateIfNeeded, retrying failed authentications up to a count derived from the balancer's
 * IP count. closeSession drops tokens and pools, after which validate makes every getter throw.
 */
package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.xml.AuthResponseProcessor;
import com.dalberex.internal.xml.FatalErrorFromServerException;
import com.dalberex.internal.xml.ProtocolVersion;
import com.dalberex.internal.xml.ServerVersion;
import com.dalberex.internal.xml.XMLAuthRequest;
import com.dalberex.internal.xml.XMLAuthToken;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAESessionBase;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Session extends NAESessionBase implements Serializable {
   
   /**
    * Six placeholders, filled by authenticate with the connection's log string, user, request ID,
    * operation name, an empty field and the outcome.
    */
   public static final  transient String LOG_FORMAT_MESSAGE = "[{}] [-] [{}] [{}] [op={}] [{}] {}"; 

   private transient XMLAuthToken[] authTokens = null; // authentication tokens,
                                                // one per load balancer
   private final transient Hashtable ipTokenMap = new Hashtable();
   private transient AbstractLoadBalancer[] loadBalancers = null;
   /**
    * Balancer tried first; recomputed at the start of each getConnectionImpl and advanced whenever
    * an acquire throws.
    */
   private transient int currentLoadBalancerIndex = 0;
   private transient boolean               closed                   = false;
   private transient boolean               allowRetry               = true;
   private transient ProtocolVersion       protocolVersion          = null;
   private transient boolean               allowReauth              = true;
   private transient boolean               authenticatedSession     = false;
   private static final  Logger logger=LogManager.getLogger(Session.class);
    
  
    /**
     * Without credentials authTokens stays null, so authenticateIfNeeded never authenticates and
     * getUser reports the placeholder user.
     */
    protected Session(AbstractLoadBalancer[] lbA) throws IOException,
	    XMLException {
	this.loadBalancers = lbA;
	verifyConnection();
    }
    

    protected Session(AbstractLoadBalancer[] lbA, String username, char[] password)
	    throws IOException, XMLException {
	this.loadBalancers = lbA;
	
	// Tokens are built only when both values are present; otherwise this behaves like the
	// credential-free constructor.
	if (username != null && password != null) {
	    if (Config.s_isCredentialsObsfuscationEnabled) {
		// When the credentials flag is set, both values are decrypted first; a value that cannot
		// be decrypted becomes null and is still passed to the tokens.
		password = decryptPassword(password);
		username = decryptUsername(username);
	    }
	    // Token i gets edge name i when the name list is long enough, else null; with 3 balancers
	    // and 2 names, token 2 gets null.
	    this.authTokens = new XMLAuthToken[Config.s_loadBalancersNumber];
	    for (int i = 0; i < authTokens.length; i++) {		
	    	    if (i < Config.s_edgeSecureName.size()) {
	    		authTokens[i] = new XMLAuthToken(username, password,
		                        (String) Config.s_edgeSecureName.elementAt(i));
		} else {
			authTokens[i] = new XMLAuthToken(username, password, null);
		}
			// Hosts are resolved so keys match numeric addresses; an unresolvable host throws out
			// of the constructor, and an IP listed under two balancers keeps the later balancer's
			// token.
			for (int j=0;j< Config.s_IP[i].size();j++) {
				String IP = InetAddress.getByName((String)Config.s_IP[i].elementAt(j))
						.getHostAddress();
				this.ipTokenMap.put(IP, authTokens[i]);
			}
	    }
	}
	verifyConnection();	
    }

    /*
     * Return null if input is empty or malformed and can't be decrypted as a credential
     * 
     */
    private char[] decryptPassword(char[] password) {
	if (password == null || (password != null && password.length == 0)) {
	    return null;
	}
	final String tmp = ObfuscationUtility.decrypt(new String(password));
	if (tmp != null) {
	    return tmp.toCharArray();
	}
	// input is malformed. It can't be decrypted.
	return null;
    }

    private String decryptUsername(String username) {
	if (username == null) {
	    return null;
	}
	final String tmp = ObfuscationUtility.decrypt(username);
	return tmp;
    }

    /**
     * Closing here relies on closeSession being a no-op once the closed flag is set.
     */
    protected void finalize() throws Throwable {
	closeSession();
    }

    /**
     * Acquiring a connection authenticates it when tokens exist, so bad credentials surface at
     * construction; only IOException can be tolerated, and XMLException always propagates.
     */
    private void verifyConnection() throws IOException, XMLException {
	// This is just to eagerly authenticate with the
	// server rather than doing it when the first
	// command is executed.
	try{
	    Connection c = getConnectionImpl();
	    freeConnectionImpl(c, false);
	}catch(IOException e){
	    // with the key cache and the persisted cache enabled, a missing server is tolerated
	    if(Config.s_keyCacheEnabled != Config.KEY_CACHE_DISABLED && Config.s_persistCacheEnabled){
		logger.warn("Cannot get connection and authenticate to NAE server, will try next time.");
	    }else{
		throw e;
	    }
	    
	    
	}
    }

    /**
     * The closed flag makes repeated calls no-ops; pools of the first s_loadBalancersNumber
     * balancers are closed.
     */
    public void closeSession() {
	if (!closed) {
	    closed = true;
	    authTokens = null;
	    ipTokenMap.clear();
	    for(int i=0;i<Config.s_loadBalancersNumber;i++)
	    	this.loadBalancers[i].closeAllPools();
	}
    }

    /**
     * Called first by every connection getter so that a closed session fails fast with
     * IllegalStateException.
     */
    public void validate() {
	if (closed) {
	    throw new IllegalStateException("Session closed");
	}
    }

    public boolean isClosed() {
	return closed;
    }
    
    
    public synchronized Connection getConnectionImpl() throws IOException,
	    XMLException {
	return getConnectionImpl(null);
    }
    public synchronized Connection getConnectionImpl(final String keyName) throws IOException,
	    XMLException {
	logger.entry();
	logger.info("keyname: "+keyName);
	validate();
	int count = 0;
	Connection c = null;
		
	// select the first load balancer that has available servers
	for (int i = Config.s_loadBalancersNumber - 1; i >= 0; i--) {
		loadBalancers[i].checkForReenable();		
		if (loadBalancers[i].getIPCount() > 0) 
		    currentLoadBalancerIndex = i;
	}	
	long startTime = System.currentTimeMillis();
	if(currentLoadBalancerIndex >= Config.s_loadBalancersNumber)
		currentLoadBalancerIndex = 0;
	// A period of -1 or 0 removes the time bound in the inner loop; 0 also stops wraparound, so
	// the index runs past the last balancer and the loop ends.
	int maxServerRetryPeriod = loadBalancers[currentLoadBalancerIndex].getMaxServerRetryPeriod();

	
	// we could get connection but if authentication fails at that time then continue to get connection and see if we can authenticate with it.
	String message= "Couldn't get connection due to read time out";
	// Each outer pass makes one acquire-and-authenticate attempt; with 3 IPs on the chosen
	// balancer, at most 3 authentications are tried.
	int numberOfRetry = getRetryCount();
	while(numberOfRetry-- > 0){
	    logger.info("trying to get connection and authentication. Number of retry left if no authentication: "+numberOfRetry);
	    // Exceptions move to the next balancer; with a non-zero period the index wraps modulo the
	    // balancer count, so with -1 it keeps cycling until an acquire returns a connection.
	    do {
		try {
			if (keyName == null)
		    		c = loadBalancers[currentLoadBalancerIndex].acquireConnection();
			else
					c = loadBalancers[currentLoadBalancerIndex].acquireConnectionByName(keyName);
		    } catch (Exception e) {
		    	message = e.getMessage();
			logger.warn("Pool {} not responding, trying next pool",new Integer(currentLoadBalancerIndex));
			
			if(maxServerRetryPeriod != 0)
				currentLoadBalancerIndex = (currentLoadBalancerIndex + 1 ) % Config.s_loadBalancersNumber;
			else
				currentLoadBalancerIndex ++;
		    }
			
	    } while (c == null && currentLoadBalancerIndex < Config.s_loadBalancersNumber
	    		&& (maxServerRetryPeriod == -1 || maxServerRetryPeriod == 0 || startTime + maxServerRetryPeriod > System.currentTimeMillis()));
	    // Resets after the non-wrapping case ran off the end, so the next pass starts at balancer
	    // 0.
	    if(currentLoadBalancerIndex >= Config.s_loadBalancersNumber)
			currentLoadBalancerIndex = 0;

	    
	    logger.debug("connection: "+c);
	    // On failure authenticateIfNeeded has already freed the connection as bad, so it is only
	    // dropped here before the next pass; server errors 200 through 299 end the call at once.
	    if(c != null) {
		try {
		    authenticateIfNeeded(c);
		} catch (SocketTimeoutException e) {
		    message = e.getMessage();
		    c = null;
		    logger.debug("socket time out during authentication. requested to continue on next",e);
		    continue;
		} catch (FatalErrorFromServerException e) {
		    if(e.getError() >= 200 && e.getError() < 300) {
		        throw e;
		    }
		    message = e.getMessage();
		    c = null;
		    continue;
		} catch (IOException e) {
		    message = e.getMessage();
		    c = null;
		    continue;
		} catch (XMLException e) {
		    message = e.getMessage();
		    c = null;
		    continue;
		}
		// count marks that a connection was acquired and authenticated.
		count++;
		break;
	    } else{
		message = "Could not get connection because connection is null";
		logger.debug("got null connnection");
		throw new IOException("Could not get connection");
	    }
	    
	}
	// Reached when every pass failed authentication; the message is the last failure seen.
	if (count == 0) {
	    throw new NAEException(message);
	}
	logger.exit(c);
	return c;
    }

	/**
	 * With several balancers the count comes from the current one, so it depends on the index
	 * chosen just before.
	 */
	private int getRetryCount() {
		if(loadBalancers.length > 1)
			return loadBalancers[currentLoadBalancerIndex].getIPCount();
		else
			return loadBalancers[0].getIPCount();
	}

    public synchronized Connection getConnectionImpl(Object preferred) throws IOException,
	    XMLException {
	return getConnectionImpl(preferred, null);
    }
    
    /**
     * Same selection and retry scheme as the key-name variant, but acquisition is by preferred
     * key, and a null connection reports the last acquire error message.
     */
    public synchronized Connection getConnectionImpl(Object preferred,
	    String keyName) throws IOException, XMLException {
	logger.entry(new Object[]{"param preferred: "+preferred+ " keyName: "+keyName});
	validate();
	Connection c = null;
	for (int i = Config.s_loadBalancersNumber - 1; i >= 0; i--) {
		loadBalancers[i].checkForReenable();		
		if (loadBalancers[i].getIPCount() > 0) 
		    currentLoadBalancerIndex = i;
	}	

	long startTime = System.currentTimeMillis();
	if(currentLoadBalancerIndex >= Config.s_loadBalancersNumber)
		currentLoadBalancerIndex = 0;
	int maxServerRetryPeriod = loadBalancers[currentLoadBalancerIndex].getMaxServerRetryPeriod();
	// we could get connection but if authentication fails at that time then continue to get connection and see if we can authenticate with it.
	int count = 0;
	String message= "Couldn't get connection due to read time out";
	int numberOfRetry = getRetryCount();
	while(numberOfRetry-- > 0){
	    logger.debug("trying to get connection and authentication. Number of retry left if no authentication: "+numberOfRetry);
		    do {
			try {
			    if (keyName == null)
				c = loadBalancers[currentLoadBalancerIndex].acquireConnectionByKey(preferred);
			    else
				c = loadBalancers[currentLoadBalancerIndex].acquireConnectionByKeyAndName(preferred, keyName);
			} catch (Exception e) {
				message = e.getMessage();
			    // Pool not available.
			    logger.warn("Pool {} not responding, trying next pool",new Integer(currentLoadBalancerIndex+ 1));
				if(maxServerRetryPeriod != 0)
					currentLoadBalancerIndex = (currentLoadBalancerIndex + 1 ) % Config.s_loadBalancersNumber;
				else
					currentLoadBalancerIndex ++;
			}
			
		   
		    } while (c == null && currentLoadBalancerIndex < Config.s_loadBalancersNumber
		    		&& (maxServerRetryPeriod == -1 || maxServerRetryPeriod == 0 || startTime + maxServerRetryPeriod > System.currentTimeMillis()));
		    if(currentLoadBalancerIndex >= Config.s_loadBalancersNumber)
				currentLoadBalancerIndex = 0;
		    
		    if (c == null) {
			throw new IOException(message);
		    } else {
			try {
			    authenticateIfNeeded(c);
			} catch (SocketTimeoutException e) {
			    message = e.getMessage();
			    c = null;
			    logger.debug("socket time out during authentication. requested to continue on next");
			    continue;
			} catch (FatalErrorFromServerException e) {
			    // server errors in the 2xx range are rethrown
			    if(e.getError() >= 200 && e.getError() < 300) {
			    message = e.getMessage();
			    throw e;
			    }
			    message = e.getMessage();
			    c = null;
			    continue;
			} catch (IOException e) {
			    message = e.getMessage();
			    c = null;
			    continue;
			} catch (XMLException e) {
			    message = e.getMessage();
			    c = null;
			    continue;
			}
			count++;
			break;
		    }
	}
	if (count == 0) {
	    throw new NAEException(message);
	}
	logger.exit(c);
	return c;
    }

    /**
     * Scans balancers from index 0 regardless of the current index, using the current balancer's
     * retry period, and stops at the first that returns an array.
     */
    public synchronized Connection[] getConnections() throws IOException {
	logger.entry(new Object[]{"Blank Param"});
	validate();
	Connection[] c = null;
	long startTime = System.currentTimeMillis();
	int maxServerRetryPeriod = loadBalancers[currentLoadBalancerIndex].getMaxServerRetryPeriod();
	int i =0;
	    do {
		try {
		    c = loadBalancers[i].acquireAllConnections();			
		} catch (Exception e) {
		    // Pool not available.
		}
		if(maxServerRetryPeriod != 0)
			i = (i + 1 ) % Config.s_loadBalancersNumber;
		else
			i ++;
	    } while (c == null && i < Config.s_loadBalancersNumber
	    		&& (maxServerRetryPeriod == -1 || maxServerRetryPeriod == 0 || startTime + maxServerRetryPeriod > System.currentTimeMillis()));
	    if (c == null) {
		throw new IOException("Could not get connection to NAE server");
	    } else {
		    // Entries that fail authentication are set to null, so callers must skip null slots.
		    for (int j = 0; j < c.length; ++j) {
			try {
			    authenticateIfNeeded(c[j]);
			} catch (Exception e) {
			    c[j] = null;
			}
		    }
	    }
	    logger.exit(c);
	    return c;	
    }

    /**
     * Skips connections already authenticated and sessions without tokens; on failure the
     * connection is freed as bad and the error rethrown, with GeneralSecurityException wrapped in
     * IOException carrying its message.
     */
    protected void authenticateIfNeeded(Connection c) throws IOException,
	    XMLException {
	if (!c.authenticated && authTokens != null) {
	    try {		
		authenticate(c);
		c.authenticated = true;
		setAuthenticatedSession(true);
	    } catch (IOException e) {
		freeConnectionImpl(c, true);
		throw e;
	    } catch (XMLException e) {
		freeConnectionImpl(c, true);
		throw e;
	    } catch (GeneralSecurityException e) {
		freeConnectionImpl(c, true);
		throw new IOException(e.getMessage());
	    }
	}
    }

    /**
     * Not synchronized; alternates balancers round-robin calling getAvailableConnection and gives
     * up after 51 attempts, since i++ > 50 first holds when i is 51.
     */
    public Connection getFirstConnectionImpl() throws IOException, XMLException {
	logger.entry();
	validate();
	Connection c = null;
	int i = 0;
	int j = 0;
	while (c == null) {
	    if (i++ > 50) {
		throw new IOException("Could not get connection");
		}	    
		    try {			
			c = loadBalancers[j].getAvailableConnection();
		    } catch (Exception e) {
			// Pool not available.
		    }
		    j = (j+1)%Config.s_loadBalancersNumber;			    		    
	}

	if (c != null) {
	    try {
		authenticateIfNeeded(c);
	    } catch (FatalErrorFromServerException e) {	   
		throw e;
	    } catch (IOException e) {
		throw e;
	    } catch (XMLException e) {
		throw e;
	    }
	    	    
	} else {
	    throw new IOException("Could not get connection");
	}
	logger.exit(c);
	return c;    
    }

    /**
     * isBad true marks the connection as failed when handing it back.
     */
    public static void freeConnectionImpl(Connection c, boolean isBad)
	    throws IOException {
	RoundRobinBalancer.free(c, isBad);
    }
    
    /**
     * Skips a null balancer array and null entries.
     */
    public void closeTimedoutConnections()
    {
    	if(loadBalancers != null)
    	{
    		for(int count=0 ; count < loadBalancers.length; count++)
    		{
    			if(loadBalancers[count] != null)
    				loadBalancers[count].closeTimedoutConnections();    			
    		}
    	}
    }
    

    void authenticate(Connection c) throws IOException, XMLException,
	    GeneralSecurityException {
	// The same request ID goes into the request and is passed to the response processor as a
	// string.
	long requestID = c.nextRequestID();
	XMLAuthToken token;
	final String ip = c.getIPAddress();
	if (ip != null) {
		// The token is chosen by the connection's server IP through the map built in the
		// constructor.
		token = (XMLAuthToken)ipTokenMap.get(ip);
	}
	else
		throw new IOException("Cannot get IP address.");
	XMLAuthRequest.write(c,requestID, token);
	(
		    new AuthResponseProcessor()).processResponse(c,
		    Long.toString(requestID));
	// Logged only after processResponse returns without throwing.
	logger.info(Session.LOG_FORMAT_MESSAGE,c.getLogString(),getUser(),new Long(requestID),"Auth","","Success");
    }

    

    protected ProtocolVersion getVersion() {
    	
    	return protocolVersion;
    }

    public final AbstractLoadBalancer[] getLoadBalancers() {
	return loadBalancers;
    }

    /**
     * Any exception while acquiring or reading the version yields null; a fetched version is
     * returned after the connection is freed as good.
     */
    public final ServerVersion getServerVersion() {
	try {
	    Connection c = getConnectionImpl();
	    final ServerVersion toReturn = c.getServerVersion();
	    freeConnectionImpl(c, false);
	    return toReturn;
	} catch (Exception e) {
	    return null;
	}
    }
	
    /**
     * Uses the first token's user; after closeSession tokens are null, so the placeholder is
     * returned.
     */
    public final String getUser() {
    	return authTokens == null ? "NO_AUTHENTICATION_USER":authTokens[0].getUser();
    }
    

	/**
	 * Key-to-address mappings are kept only on balancer 0.
	 */
	public void recordKeytoDeviceIPMapping(String keyName, String IP) {
		loadBalancers[0].addMapKeyToAddressItem(keyName, IP);
	}
	public void removeKeyToDeviceIPMapping(String keyName) {
		loadBalancers[0].removeMapKeyToAddressItem(keyName);
	}

	public boolean isAuthenticatedSession() {
		return authenticatedSession;
	}

	public void setAuthenticatedSession(boolean authenticatedSession) {
		this.authenticatedSession = authenticatedSession;
	}

	/**
	 * Index chosen by the most recent connection acquisition.
	 */
	public int getCurrentLoadBalancer() {
		return currentLoadBalancerIndex;
	}
}
