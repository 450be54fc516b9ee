package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  A set of named custom attributes.
 */

public class CustomAttributes
{
  private static final Logger logger = LogManager.getLogger(CustomAttributes.class);

  /**
   * Holds String names mapped to String values; write() casts both back to String. The public
   * methods reject null or empty names and values.
   */
  private final Hashtable attributes = new Hashtable();

  private static final byte[] listOpenTag = DalberexProvider.toByteArray(
    "<CustomAttributeList>\n");
  private static final byte[] listCloseTag = DalberexProvider.toByteArray(
    "</CustomAttributeList>\n");
  private static final byte[] attributeOpenTag = DalberexProvider.toByteArray(
    "<CustomAttribute>\n");
  private static final byte[] attributeCloseTag = DalberexProvider.toByteArray(
    "</CustomAttribute>\n");
  private static final byte[] nameOpenTag = DalberexProvider.toByteArray(
		"<Name>");
  private static final byte[] nameCloseTag = DalberexProvider.toByteArray(
    "</Name>\n");
  private static final byte[] valueOpenTag = DalberexProvider.toByteArray(
    "<Value>");
  private static final byte[] valueCloseTag = DalberexProvider.toByteArray(
    "</Value>\n");

  /**
   * Initialize the container for a set of custom attributes.
   */
  public CustomAttributes() {}

  /**
   * Initialize the container for a set of custom attributes and pre-load
   * with a list of attributes.
   *
   * @param attributes a hashtable containing a list of {name, value} pairs
   */
  protected CustomAttributes(Hashtable attributes) 
  {
    // Copies the entries, so later changes to the passed table do not reach this one. A null table
    // throws NullPointerException.
    this.attributes.putAll(attributes);
  }

  /**
   * Initialize the container for a set of custom attributes and pre-load with a 
   * single attribute.
   *
   * @param attrName the attribute name
   * @param value the attribute value
   */
  public CustomAttributes(String attrName, String value)
    throws NAEException
  {
    if (attrName == null || attrName.length() == 0)
      throw new NAEException("Custom attribute name is not set.");

    if (value == null || value.length() == 0)
      throw new NAEException("Custom attribute value is not set.");

    // The table is empty here, so no duplicate check is needed.
    attributes.put(attrName, value);
  }

  /**
   * Add a custom attribute.
   *
   * @param value the attribute value
   * @exception NAEException if the attribute name already exists
   */
  public void addAttribute(String attrName, String value)
    throws NAEException
  {
    if (attrName == null || attrName.length() == 0)
      throw new NAEException("Custom attribute name is not set.");

    if (value == null || value.length() == 0)
      throw new NAEException("Custom attribute value is not set.");

    //only add the attribute if it is not already present
    if (attributes.containsKey(attrName))
      throw new NAEException("Duplicate custom attribute.");

    // To replace a value, call removeAttribute first, then add the new one.
    attributes.put(attrName, value);
  }

  /**
   * Return the value of a given custom attribute.
   *
   * @param attrName the attribute name
   * @return a value
   */
  public String getAttribute(String attrName)
    throws NAEException
  {
    if (attrName == null || attrName.length() == 0)
      throw new NAEException("Custom attribute name is not set.");

    // Returns null when no attribute has this name.
    return (String) attributes.get(attrName);
  }

  /**
   * Return all defined attributes.
   *
   * @return a hashtable of attribute names and values
   */
  public Hashtable getAttributes() 
  {
    // Returns the backing table, not a copy, so entries put into it skip the checks in
    // addAttribute.
    return attributes;
  }

  /**
   * Deletes a custom attribute.
   */
  public void removeAttribute(String attrName)
    throws NAEException
  {
    if (attrName == null || attrName.length() == 0)
      throw new NAEException("Custom attribute name is not set.");

    // Removing a name that is not present does nothing.
    attributes.remove(attrName);
  }

  /**
   * Compare this CustomAttributes object against another.
   *
   * @return true if and only if every custom attribute in this container matches
   * with an element in CustomAttributes (both name and value).
   */
  public boolean equals(CustomAttributes other)
  {
    // Hashtable equality needs the same name/value pairs on both sides, so containers with extra
    // attributes on either side are not equal.
    if (attributes.equals(other.attributes))
      return true;

    return false;
  }

  /**
   * Write as an XML element. Used internally.
   *
   */
  protected void write(OutputStream os) 
    throws IOException
  {
    os.write(listOpenTag);

    // Hashtable enumeration order is not insertion order, so attribute order in the output can
    // vary.
    Enumeration keys = attributes.keys();
    while (keys.hasMoreElements()) {
      String name = (String) keys.nextElement();
      String value = (String) attributes.get(name);

      os.write(attributeOpenTag);

      os.write(nameOpenTag);
      // The name is written as its raw bytes; only the value is Base64-encoded below.
      os.write(DalberexProvider.toByteArray(name));
      os.write(nameCloseTag);

      os.write(valueOpenTag);
      // For example, if the value bytes are those of "abc", the element holds "YWJj".
      String encoded = Base64.encodeBytes(DalberexProvider.toByteArray(value));
      os.write(DalberexProvider.toByteArray(encoded));
      os.write(valueCloseTag);

      os.write(attributeCloseTag);
    }
    
    os.write(listCloseTag);
  }
}
