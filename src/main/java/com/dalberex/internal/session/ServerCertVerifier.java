/*
 * verify takes the leaf certificate from the TLS session and passes it to matches. matches chooses
 * the entry kind from whether host is a literal address, scans the subject alternative names, and
 * falls back to the subject's common names only when there is no entry of that kind. nameMatches
 * compares one name with the host. On a mismatch the socket is closed before
 * SSLPeerUnverifiedException is thrown.
 */
package com.dalberex.internal.session;

import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks that the server certificate names the host that was connected to: an IP address against
 * the IP entries of the subject alternative names, a host name against the DNS entries (a leading
 * "*." matches one label); the common name only when the certificate has no entry of that kind.
 */
class ServerCertVerifier
{
	private static final Logger logger = LogManager.getLogger(ServerCertVerifier.class);

	/**
	 * These are the X.509 general-name type codes for a DNS name and an IP address, as returned in
	 * the first element of each getSubjectAlternativeNames entry.
	 */
	private static final int SAN_DNS = 2;

	private static final int SAN_IP = 7;

	/**
	 * Runs the handshake if it has not run yet. On a mismatch the socket is closed.
	 */
	static void verify(SSLSocket socket, String host) throws IOException
	{
		// Index 0 of the peer chain is the server's own certificate.
		X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
		if (!matches(cert, host))
		{
			socket.close();
			throw new SSLPeerUnverifiedException("Server certificate " + cert.getSubjectX500Principal() + " does not match " + host);
		}
		logger.debug("Server certificate matches {}", host);
	}

	private static boolean matches(X509Certificate cert, String host) throws IOException
	{
		boolean isIP = isIPAddress(host);
		int wanted = isIP ? SAN_IP : SAN_DNS;
		boolean hasEntry = false;
		Collection<List<?>> names;
		try
		{
			names = cert.getSubjectAlternativeNames();
		}
		catch (CertificateParsingException e)
		{
			throw new SSLPeerUnverifiedException("Bad server certificate: " + e.getMessage());
		}
		if (names != null)
		{
			for (List<?> name : names)
			{
				if (((Integer) name.get(0)).intValue() == wanted)
				{
					hasEntry = true;
					if (nameMatches((String) name.get(1), host, isIP))
					{
						return true;
					}
				}
			}
		}
		// An entry of the wanted kind rules out the common-name fallback, even though none
		// matched.
		if (hasEntry)
		{
			return false;
		}
		try
		{
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
			{
				if ("CN".equalsIgnoreCase(rdn.getType()) && nameMatches(rdn.getValue().toString(), host, isIP))
				{
					return true;
				}
			}
		}
		catch (InvalidNameException e)
		{
			throw new SSLPeerUnverifiedException("Bad server certificate subject: " + e.getMessage());
		}
		return false;
	}

	private static boolean nameMatches(String name, String host, boolean isIP) throws IOException
	{
		if (isIP)
		{
			// Compared as addresses, so different spellings of one IPv6 address match. Both
			// strings are literals, so no lookup is made.
			return isIPAddress(name) && InetAddress.getByName(name).equals(InetAddress.getByName(host));
		}
		name = name.toLowerCase(Locale.ROOT);
		host = host.toLowerCase(Locale.ROOT);
		if (name.startsWith("*."))
		{
			int dot = host.indexOf('.');
			// Example: "*.b.test" matches "a.b.test" but not "x.a.b.test" or "b.test", since only
			// the first label is replaced.
			return dot > 0 && host.substring(dot).equals(name.substring(1));
		}
		return name.equals(host);
	}

	/**
	 * A literal address: IPv4 dotted digits or IPv6 with colons, so no name lookup is made.
	 */
	private static boolean isIPAddress(String s)
	{
		return s.indexOf(':') >= 0 || s.matches("[0-9]+(\\.[0-9]+){3}");
	}
}
