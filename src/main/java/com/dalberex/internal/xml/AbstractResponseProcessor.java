/*
 * Base SAX handler that parses one XML server response out of a connection's read buffer and
 * checks its header. processResponse locates the response between the subclass's start and end
 * markers, and processHeader parses that slice into this handler. The parse callbacks record which
 * element names appeared and their text, and the checks read these by name. A header passes only
 * with no FatalError or NonFatalError, a Version when one is expected, an ID equal to the
 * request's, and a Success of true or false; the no-arg processHeader hook then runs, and this
 * base version throws.
 */
package com.dalberex.internal.xml;

import com.dalberex.internal.session.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class AbstractResponseProcessor extends HandlerBase {

  protected static final String ALGORITHM = "Algorithm";

  private static final Logger logger = LogManager.getLogger(AbstractResponseProcessor.class);

  static final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
  static {
    parserFactory.setValidating(false);
    // disable namespace support on Java versions before 1.4
    if(System.getProperty("java.specification.version", "").compareTo("1.4") == -1) {
      parserFactory.setNamespaceAware(false);
    }
  }

  protected byte[] response;
  protected byte[] responseStart;
  protected byte[] responseEnd;

  // Set from the Version element of the response header.
  private ProtocolVersion protocolVersion = null;

  public ProtocolVersion getProtocolVersion() {
    return protocolVersion;
  }

  SAXParser parser = null;

  protected AbstractResponseProcessor() throws XMLException {
    // Parser creation is serialized on the shared factory; each processor then owns its own
    // parser.
    synchronized(parserFactory) {
      try {
        parser = parserFactory.newSAXParser();
      } catch(ParserConfigurationException e) {
        throw new XMLException(e);
      } catch(SAXException e) {
        throw new XMLException(e);
      }
    }
  }

  protected void processHeader(byte[] request, int offset, int length, String requestID,
      boolean versionExpected) throws IOException, XMLException {
    boolean foundError = false;
    boolean isFatalError = false;
    int errorCode = 0;
    String errorMessage = null;

    try {
      // A fatal parse error leaves parse through fatalError and is wrapped as XMLException here.
      parser.parse(new ByteArrayInputStream(request, offset, length), this);
    } catch(SAXException e) {
      throw new XMLException(e);
    }

    if(doesElementExist("ErrorString")) {
      errorMessage = getValue("ErrorString");
    }
    if(doesElementExist("FatalError")) {
      String errorString = getValue("FatalError");
      foundError = true;
      isFatalError = true;
      // Without ErrorString the message ends in ": null", because errorMessage stays null.
      throw new FatalErrorFromServerException(errorString + ": " + errorMessage);
    }
    if(doesElementExist("NonFatalError")) {
      foundError = true;
      String errorString = getValue("NonFatalError");
      throw new NonFatalErrorFromServerException(errorString + ": " + errorMessage);
    }

    if(versionExpected) {
      if(!doesElementExist("Version")) {
        throw new InvalidServerResponseException("Missing protocol version");
      }
      protocolVersion = new ProtocolVersion(getValue("Version"));
    }
    if(doesElementExist("ID")) {
      // requestID must be non-null, as equals is called on it.
      if(!requestID.equals(getValue("ID"))) {
        throw new InvalidServerResponseException(
            "Invalid transaction ID in server response. Expected:" + requestID + "Received: "
                + getValue("ID"));
      }
      if(doesElementExist("Success")) {
        // Only the exact strings pass, and "false" passes too, so a failed operation still reaches
        // the hook; "TRUE" throws.
        if((!"true".equals(getValue("Success"))) && (!"false".equals(getValue("Success")))) {
          throw new InvalidServerResponseException("Expected true or false as <Success> value ");
        }
        this.processHeader();
      } else {
        throw new InvalidServerResponseException("Missing <Success> element");
      }
    } else {
      throw new InvalidServerResponseException("Missing transaction ID version");
    }
  }

  protected void processHeader() throws XMLException {
    throw new UnsupportedOperationException("Invalid operation");
  }

  public void processResponse(Connection conn, String requestID) throws IOException, XMLException {
    int responseLen = conn.locateResponse(responseStart, responseEnd);
    this.processHeader(conn.getReadBuffer(), conn.getPosition(), responseLen, requestID, conn
        .getVersionPerRequest());
    // The buffer is skipped only after the header checks succeed; a thrown exception leaves it
    // unskipped.
    conn.skip(responseLen);
  }

  @Override
  public void characters(char[] buf, int offset, int len) throws SAXException {
    // Text is kept only between an element's start and end tags; endElement resets the name, so in
    // <A>x<B>y</B>z</A> A gets "x", B gets "y" and "z" is dropped.
    if(qualifiedName == null) {
      return;
    }

    String currentValue;
    String value;

    currentValue = (String)valuesByName.get(qualifiedName);
    if(currentValue != null) {
      // Text for one element name is concatenated, whether split across calls or repeated: two
      // <ID> elements holding 12 and 34 read back as "1234".
      value = currentValue + new String(buf, offset, len);
    } else {
      value = new String(buf, offset, len);
    }

    valuesByName.put(qualifiedName, value);
  }

  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void endElement(String name) throws SAXException {
    qualifiedName = null;
  }

  @Override
  public void error(SAXParseException saxparseexception) throws SAXException {
  }

  @Override
  public void fatalError(SAXParseException saxparseexception) throws SAXException {
    // Rethrowing aborts the parse, while the error and warning callbacks ignore their problems and
    // let it continue.
    throw saxparseexception;
  }

  @Override
  public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
  }

  @Override
  public void notationDecl(String name, String publicId, String systemId) {
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    // never resolve external entities
    return new InputSource(new StringReader(""));
  }

  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void startDocument() throws SAXException {
  }

  protected String qualifiedName = null;

  @Override
  public void startElement(String qualifiedName, AttributeList attributelist) {
    this.qualifiedName = qualifiedName;
    elementsSeen.put(qualifiedName, new Boolean(true));
  }

  @Override
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
  }

  @Override
  public void warning(SAXParseException saxparseexception) throws SAXException {
  }

  /**
   * Keyed by element name alone, so same-named elements at different depths share one entry;
   * neither this map nor elementsSeen is emptied by a parse.
   */
  Hashtable valuesByName = new Hashtable();

  Hashtable elementsSeen = new Hashtable();

  public boolean doesElementExist(String name) {
    return elementsSeen.get(name) != null;
  }

  public String getValue(String name) {
    return (String)valuesByName.get(name);
  }

  /**
   * Removes only the text; doesElementExist still reports the element as seen.
   */
  public void clearValue(String name) {
    valuesByName.remove(name);
  }
}
