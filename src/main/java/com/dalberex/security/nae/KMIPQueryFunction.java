/*
 * Represents one KMIP Query Function value as a TTLV structure tagged QueryFunction. A caller
 * picks a Query constant either through the constructor or by its numeric code via
 * setQueryFunction. encode then writes the tag followed by that constant's value as an
 * enumeration.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.KMIPValueException;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

public class KMIPQueryFunction extends TTLVStructure implements TTLVEncoder{

	/**
	 * Each constant pairs a display name with its numeric code; setQueryFunction matches against
	 * the code, and encode writes it.
	 */
	public enum Query
    {
        QueryOperations ("Operations", 0x00000001),
        QueryObjects ("Objects", 0x00000002),
        QueryServerInformation ("Server Information", 0x00000003),
        QueryApplicationNamespaces ("Application Namespaces", 0x00000004),
        QueryVendorIdentification ("Vendor Identification", 0x00800000);

        String printName;
        long value;

        public long getValue() 
        {
            return this.value;
        }
        
        public String getPrintName() {
            return this.printName;
        }

        public String toString() {
            return this.printName;
        }

        private Query (String t, long v) {
            this.printName = t;
            this.value = v;
        }
    }

	/**
	 * Stays null after the no-argument constructor until setQueryFunction succeeds. Both toString
	 * and encode dereference it, so a Query must be set before either is called.
	 */
	Query query = null;
	
	public KMIPQueryFunction(){
		this.setTag(TTLVTag.TagValues.QueryFunction);
	}

	public KMIPQueryFunction(Query queryType){
		// Chaining to the no-argument constructor sets the QueryFunction tag that encode later
		// writes.
		this();
		query = queryType;
	}
	/**
	 * 
	 * @param queryInt an integer matching to instance of Query Interface
	 * @throws KMIPValueException if the Enumeration is not found in Query Interface
	 */
	public void setQueryFunction(int queryInt) throws KMIPValueException{
		// validate query type being set
        Set<Query> queryTypes = Collections.unmodifiableSet(EnumSet.allOf(Query.class));
        boolean foundIt = false;
		// Linear scan over every constant, with the int argument widened to long for the
		// comparison. For example, 3 selects QueryServerInformation, while 5 matches nothing and
		// throws.
		for (Iterator<Query> iter = queryTypes.iterator(); iter.hasNext(); ){
			Query item = iter.next();
			if (item.getValue() == queryInt){
				foundIt = true;
				query = item;
				break;
			}
		}
		// On a miss, the query held before the call is left unchanged.
		if (!foundIt){
			throw new KMIPValueException("Incorrect value for Query Function");
		}
	}
	
	public Query getLinkType(){
		return query;
	}
	
	public String toString(){
		return query.getPrintName();
	}

	public byte[] encode() throws IOException {
		this.ttlvStream.writeKMIPTag(this.getTag().getValue());
		this.ttlvStream.writeKMIPEnumeration(query.getValue());
		return ttlvByteStream.toByteArray();
	}
}
