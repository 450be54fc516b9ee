package com.dalberex.internal.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalberex.stub.StandInKeyServer;
import com.dalberex.stub.StandInPki;
import com.sun.management.UnixOperatingSystemMXBean;
import java.lang.management.ManagementFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;

/**
 * A server certificate (IP 127.0.0.1 and DNS localhost) that does not name the host is refused; the
 * client key store file is closed once its factory is made.
 */
class ServerCertVerifierTest
{
	@Test
	void certificateMustNameTheHost() throws Exception
	{
		StandInKeyServer server = StandInKeyServer.start(true);
		StandInPki pki = StandInPki.get();
		SocketFactory factory = new SocketConnector().getSSLSocketFactory(null, null, pki.clientKeyStorePath(),
				pki.clientKeyStorePassword());
		try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getPort()))
		{
			assertThrows(SSLPeerUnverifiedException.class, () -> ServerCertVerifier.verify(socket, "127.0.0.2"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void keyStoreFileIsClosed() throws Exception
	{
		StandInPki pki = StandInPki.get();
		// The cast holds only on JVMs whose platform bean is the Unix one.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// A first call warms up anything opened just once, so only the second call is counted. A
		// key store stream left open would raise the count by one.
		new SocketConnector().getSSLSocketFactory(null, null, pki.clientKeyStorePath(), pki.clientKeyStorePassword());
		long open = os.getOpenFileDescriptorCount();
		new SocketConnector().getSSLSocketFactory(null, null, pki.clientKeyStorePath(), pki.clientKeyStorePassword());
		assertEquals(open, os.getOpenFileDescriptorCount());
	}
}
