package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.security.nae.KMIPAttributeNames;
import com.dalberex.security.nae.KMIPNameAttribute;
import com.dalberex.security.nae.KMIPTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A Template-Attribute structure is used in various operations to provide the desired attribute values
 * in the request. A given attribute SHALL NOT be supplied more than once in a request. If the value of
 * an attribute is expected to be in a specific sequence, then its placement in the Template-Attribute
 * structure SHALL be made and it SHALL be tracked in that position in the corresponding managed object.
 */
@KMIPElement
public class TemplateAttribute extends TTLVStructure implements TTLVEncoder {

    
    /**
     * Creates an empty TemplateAttribute object
     */
    public TemplateAttribute() {
	setTag(TTLVTag.TagValues.TemplateAttribute);
    }

    /**
     * Replaces the tag set by the constructor, so the same structure can be encoded under another
     * tag. The members and layout stay the same.
     */
    public void templateType(TTLVTag.TagValues tag) {
	setTag(tag);
    }

    /**
     * Returns a TemplateAttribute object with the given name attribute and list of attributes
     * 
     * @param nameAttribute the name attribute to use
     * @param attributes the list of attributes to use
     */
    public TemplateAttribute(KMIPNameAttribute nameAttribute, ArrayList<Attribute> attributes) {
	this();
	this.nameAttribute = nameAttribute;
	// The list is kept by reference, so later add calls also change the caller's list.
	this.attributes = attributes;
    }

    public void add(TTLVEncoder t) {
	if (t == null)
	    throw new NullPointerException("Payload item cannot be null");
	// Only Attribute instances are accepted. Any other encoder fails the cast with
	// ClassCastException.
	this.attributes.add((Attribute) t);
    }
    
    /**
     * Returns a TemplateAttribute object with NameAttribute
     * 
     * @param name the name of the NAE Template to use
     */
    public TemplateAttribute(String name) {
	this();
	nameAttribute = new KMIPNameAttribute(name);
    }
    
    /**
     * Returns a TemplateAttribute object with attributes extracted from a NAETemplate
     * 
     * @param name the name of the NAE Template to be used in the Create
     * @param t the NAE Template to use
     * @throws Exception 
     */
    public TemplateAttribute(String name, KMIPTemplate t) throws Exception {
	this();

	t.getAttributes();

	Attribute templateName = new Attribute(); // must add the template name to the attribute list
	templateName.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.Name));
	AttributeValue av = new AttributeValue();
	av.add(new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString));
	av.add(new NameValue(name));

	templateName.setAttributeValue(av);
	// The copied attributes and the name go into a separate Template, not the attributes list, so
	// encode writes them after this structure's own sequence.
	this.template = new Template();

	for (Attribute a : t.getAttributes().attributes) { // copy the existing attributes over
	    this.template.add(a);
	}

	this.template.add(templateName); // add the NAETemplate name at the end
    }
    
    public void addName(KMIPNameAttribute n) {
	this.nameAttribute = n;
    }

    public NameAttribute getName() {
	return nameAttribute;
    }

    public void add(Attribute attr) {
	attributes.add(attr);
    }

    public ArrayList<Attribute> getAttributes() {
	return attributes;
    }

    @Override
    public byte[] encode() throws IOException {
	// Members are encoded into their own buffer first because the length field has to be written
	// before them.
	ByteArrayOutputStream memberBytes = encodeMembers();
	
	
	ttlvStream.writeKMIPTag(getTag().getValue());
	ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
	ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
	ttlvStream.write(memberBytes.toByteArray());
	
	
	// The template is written after the closed sequence and is not counted in its length.
	if(this.template != null){
	    ttlvStream.write(template.encode()); 	// append the special compressed KMIP template if we have one	    
	}
		
	return ttlvByteStream.toByteArray();
    }

    private ByteArrayOutputStream encodeMembers() throws IOException {
	ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
	TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);
	
	// The name comes first, then the attributes in list order. With neither set, the sequence is
	// written with length zero.
	if (this.nameAttribute != null) 
	    ttlv.write(this.nameAttribute.encode());
	if (attributes != null) {
	    for ( Attribute attribute : attributes) {
		ttlv.write(attribute.encode());
	    }
	}
	return memberBytes;
    }
    
    
    KMIPNameAttribute nameAttribute = null;
    ArrayList<Attribute> attributes = new ArrayList<Attribute>();
    
    Template template = null; // For NAE templates
    
    
    
    
}
