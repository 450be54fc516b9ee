package com.dalberex.kmip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.security.nae.KMIPAttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPAttributes;
import com.dalberex.security.nae.KMIPDeleteResult;
import com.dalberex.security.nae.KMIPKeyFormatTypes;
import com.dalberex.security.nae.KMIPRevocationReasons;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAEParameterSpec;
import com.dalberex.security.nae.NAEPermission;
import com.dalberex.security.nae.NAESecretKey;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Keys on a KMIP session: create, register, get, locate, attributes, life cycle, clone. */
class KmipKeyTest
{
	private static KMIPSession s;

	@BeforeAll
	static void start() throws Exception
	{
		Kmip.start();
		s = Kmip.session();
	}

	@AfterAll
	static void stop()
	{
		s.closeSession();
	}

	private static NAEKey register(String name, byte[] material, KMIPAttributes attrs) throws Exception
	{
		// The handle is taken before the key exists. registerKey then stores the material under
		// that name at 8 bits per byte (16 bytes give 128) and must return something non-null.
		NAESecretKey key = NAEKey.getSecretKey(name, s);
		assertNotNull(key.registerKey(material, "AES", KMIPKeyFormatTypes.KeyFormatType.Raw,
				new NAEParameterSpec(name, 8 * material.length, attrs, s)));
		return key;
	}

	@Test
	void keyGeneratorCreatesASymmetricKey() throws Exception
	{
		KeyGenerator g = KeyGenerator.getInstance("AES", "DalberexProvider");
		// The permission group "ops" comes back as the key's ObjectGroup attribute.
		g.init(new NAEParameterSpec("gen-aes", 256, new NAEPermission[] {new NAEPermission("ops")}, null, s));
		SecretKey key = g.generateKey();
		// A second handle looked up by name checks what the server stored, not the generator's
		// object.
		NAEKey same = NAEKey.getSecretKey("gen-aes", s);
		// 256 bits export as 32 bytes.
		assertEquals(32, same.export().length);
		assertEquals(256, same.getKeySize());
		// Compared ignoring case, so only the algorithm itself must match.
		assertEquals(key.getAlgorithm().toLowerCase(), same.getAlgorithm().toLowerCase());
		// An empty request list is passed, and the object group is still among the attributes
		// returned.
		assertEquals("ops", Kmip.textOf(same.getKMIPAttributes(Kmip.attributes()), KMIPAttribute.ObjectGroup));
	}

	@Test
	void keyPairGeneratorCreatesBothHalves() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "DalberexProvider");
		g.initialize(new NAEParameterSpec("gen-rsa", 1024, new NAEPermission[] {new NAEPermission("pki")},
				Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "ops")), s));
		KeyPair pair = g.generateKeyPair();
		// The contact information went in as an attribute and the group as a permission; both are
		// read back from the public half.
		KMIPAttributes got = ((NAEKey) pair.getPublic()).getKMIPAttributes(Kmip.attributes());
		assertEquals("ops", Kmip.textOf(got, KMIPAttribute.ContactInformation));
		assertEquals("pki", Kmip.textOf(got, KMIPAttribute.ObjectGroup));
		byte[] pub = ((NAEKey) pair.getPublic()).export();
		// The exported public key is an X.509 encoding that the JDK's own KeyFactory parses, and
		// its modulus has the 1024 bits asked for.
		RSAPublicKey rsa = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub));
		assertEquals(1024, rsa.getModulus().bitLength());
		assertNotNull(((NAEKey) pair.getPrivate()).export());
		// The private half takes the name plus the "_priv" suffix set in Kmip.start.
		assertEquals("gen-rsa_priv", ((NAEKey) pair.getPrivate()).getName());
	}

	@Test
	void registeredKeyComesBackAndIsLocatedByName() throws Exception
	{
		byte[] material = new byte[16];
		// The material is random, so a match on export cannot come from a default.
		new java.security.SecureRandom().nextBytes(material);
		NAEKey key = register("reg-aes", material, Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "ops")));
		assertArrayEquals(material, key.export());
		assertEquals("ops", Kmip.textOf(key.getKMIPAttributes(Kmip.attributes()), KMIPAttribute.ContactInformation));

		// Locating by the Name attribute must find this key and no other.
		assertEquals(Set.of(key.getUID()), s.locate(Kmip.attributes(Kmip.name("reg-aes"))));
		assertEquals(key.getUID(), s.getUID("reg-aes"));
		// The managed object comes back as a secret key carrying the name.
		Object found = s.getManagedObject(key.getUID());
		assertEquals("reg-aes", ((NAEKey) found).getName());
		assertTrue(found instanceof NAESecretKey);
	}

	@Test
	void attributesAreListedAddedModifiedAndDeleted() throws Exception
	{
		NAEKey key = register("attr-aes", new byte[16], null);
		// The listing gives attribute names as text, such as "Cryptographic Length".
		assertTrue(key.listKMIPAttributes().contains("Cryptographic Length"));
		KMIPAttributes wanted = new KMIPAttributes();
		wanted.add(KMIPAttribute.CryptographicLength);
		// 16 bytes of material were registered, so the stored length is 128.
		assertEquals(128, key.getKMIPAttributes(wanted).getCryptographicLength());

		key.addKMIPAttributes(Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "first")));
		// Modify replaces the value added just before it.
		key.modifyKMIPAttributes(Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "second")));
		wanted = new KMIPAttributes();
		wanted.add(KMIPAttribute.ContactInformation);
		assertEquals("second", Kmip.textOf(key.getKMIPAttributes(wanted), KMIPAttribute.ContactInformation));

		// The value given for deletion is empty, so only the name picks the attribute.
		List<KMIPDeleteResult> deleted = key.deleteKMIPAttributes(Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "")));
		assertEquals("Contact Information", deleted.get(0).getAttributeName());
		assertNull(Kmip.textOf(key.getKMIPAttributes(wanted), KMIPAttribute.ContactInformation));
		// Modifying an attribute that is gone fails instead of adding it.
		assertThrows(NAEException.class, () -> key.modifyKMIPAttributes(Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "x"))));
	}

	@Test
	void lifeCycleActivateRevokeDestroy() throws Exception
	{
		NAEKey key = register("life-aes", new byte[16], null);
		String uid = key.getUID();
		// activate returns the UID it acted on.
		assertEquals(uid, key.activate());
		assertThrows(NAEException.class, key::delete, "an active key is not destroyed");
		// Revoking for compromise with the reason alone is refused; with a date and a message it
		// goes through.
		assertThrows(NAEException.class, () -> key.revoke(KMIPRevocationReasons.KeyCompromise));
		assertEquals(uid, key.revoke(KMIPRevocationReasons.KeyCompromise, Calendar.getInstance(), "lost"));
		// Once revoked, the same delete that failed above succeeds.
		key.delete();
		// The UID is gone from an unfiltered locate, and the name no longer resolves.
		assertFalse(s.locate().contains(uid));
		assertThrows(NAEException.class, () -> s.getUID("life-aes"));
	}

	@Test
	void cloneCopiesMaterialAndAttributes() throws Exception
	{
		byte[] material = new byte[32];
		new java.security.SecureRandom().nextBytes(material);
		NAEKey key = register("clone-src", material, Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "team")));
		key.cloneKey("clone-dst");
		NAEKey copy = NAEKey.getSecretKey("clone-dst", s);
		// The clone, under its own name, gets the same material and the source's contact
		// information.
		assertArrayEquals(material, copy.export());
		assertEquals("team", Kmip.textOf(copy.getKMIPAttributes(Kmip.attributes()), KMIPAttribute.ContactInformation));
	}
}
