package com.dalberex.internal.session;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalberex.stub.StandInKeyServer;
import com.dalberex.stub.StandInPki;
import javax.net.SocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;

/** A server certificate (IP 127.0.0.1 and DNS localhost) that does not name the host is refused. */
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
}
