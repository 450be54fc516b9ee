package com.dalberex.kmip;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.security.nae.KMIPAttributeNames;
import com.dalberex.security.nae.KMIPAttributes;
import com.dalberex.security.nae.KMIPNameAttribute;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEClientCertificate;
import com.dalberex.stub.StandInPki;
import com.dalberex.testsupport.StandIn;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the KMIP tests: the stand-in server, a session, text attributes. */
final class Kmip
{
	private Kmip()
	{
	}

	/** Starts the stand-in KMIP server (and writes the config, "Key=Value" settings added); call in @BeforeAll. */
	static void start(String... settings) throws Exception
	{
		// The suffixes come first and the caller's settings follow. KmipKeyTest relies on "_priv"
		// for the private half of a generated pair.
		List<String> all = new ArrayList<>(List.of("Public_Key_Suffix=_pub", "Private_Key_Suffix=_priv"));
		all.addAll(List.of(settings));
		StandIn.startKmip(all.toArray(new String[0]));
	}

	static KMIPSession session()
	{
		StandInPki pki = StandInPki.get();
		// Each call opens a new session, which the caller must close.
		return KMIPSession.getSession(new NAEClientCertificate(pki.clientAlias(), pki.clientKeyStorePassword()));
	}

	static Attribute text(KMIPAttributeNames.KMIPAttribute name, String value)
	{
		AttributeValue v = new AttributeValue();
		v.setTextStringVal(value);
		return new Attribute(name, v);
	}

	static Attribute name(String name)
	{
		AttributeValue v = new AttributeValue();
		// NameValue then NameType: the same two members the codec test puts in a Name attribute.
		v.add(new NameValue(name));
		v.add(new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString));
		return new Attribute(KMIPAttributeNames.KMIPAttribute.Name, v);
	}

	static KMIPAttributes attributes(Attribute... list)
	{
		// Attributes are added in argument order, and no arguments give an empty list.
		KMIPAttributes a = new KMIPAttributes();
		for (Attribute at : list)
		{
			a.add(at);
		}
		return a;
	}

	/** The text value of the first attribute of that name, null if none. */
	static String textOf(KMIPAttributes got, KMIPAttributeNames.KMIPAttribute name)
	{
		for (Attribute a : got.getAttributeList())
		{
			// Names are enum constants, so == compares them. Attributes with no value are skipped
			// instead of failing.
			if (a.getAttributeName().getAttributeName() == name && a.getAttributeValue() != null)
			{
				return a.getAttributeValue().getTextStringVal();
			}
		}
		return null;
	}
}
