package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.security.nae.KMIPAttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPResultStatuses.Statuses;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A SecretData is an object (either a Password or Seed) which is registered and retrieved through
 * a KMIP session.
 * 
 */
public class KMIPSecretData implements Serializable {
  /**
   * Name of the secret on the server; every request except activate addresses the object by this
   * name. session and uniqueIdentifier are transient, so a deserialized instance keeps only name
   * and type and has a null session.
   */
  String name;
  transient KMIPSession session = null;
  /**
   * Set only by a successful register() on this instance. activate() reads it without a null
   * check, so it requires that register() ran first.
   */
  transient UniqueIdentifier uniqueIdentifier = null;
  SecretDataType secretDataType = null;

  /**
   * An enum to hold the possible Secret data types.
   * 
   */
  public static enum SecretDataType {
    Password("Password", 1), Seed("Seed", 2);

    String printName;
    long value;

    public String getPrintName() {
      return printName;
    }

    public long getValue() {
      return value;
    }

    private SecretDataType(String printName, long value) {
      this.printName = printName;
      this.value = value;
    }
  }

  private static final Logger logger = LogManager.getLogger(KMIPSecretData.class);

  /**
   * Get the name of this secret.
   * 
   * @return the secret's name
   */
  public String getName() {
    return name;
  }

  public NAESessionInterface getSession() {
    return session;
  }

  public UniqueIdentifier getKmipUniqueIdentifier() {
    return uniqueIdentifier;
  }

  public SecretDataType getType() {
    return secretDataType;
  }

  public void setType(SecretDataType t) {
    this.secretDataType = t;
  }

  /**
   * No request is sent here; the object exists on the server only after register(), or if it was
   * already stored under this name.
   */
  public KMIPSecretData(String name, SecretDataType type, KMIPSession ksession) {
    this.name = name;
    this.session = ksession;
    this.secretDataType = type;
  }

  /**
   * Create a new secret by sending a Secret Register request. Secret Data is registered on the
   * server using KMIP.
   * 
   * @param secretdata the secret to be registered
   * @param keySpec the NAEParameterSpec
   * @return the key's UID.
   * @throws NAEException
   * @throws Exception
   */
  public String register(byte[] secretdata, NAEParameterSpec keySpec)
      throws NAEException, Exception {
    // The spec must carry a KMIP session and a key name equal to this secret's name. The register
    // request goes out on the spec's session, not on this.session.
    if (keySpec == null) {
      throw new IllegalArgumentException("NAEParameterSpec is null");
    }
    if (!(keySpec.session instanceof KMIPSession)) {
      throw new NAEException("registerKey applies only to KMIP sessions");
    }
    if (!keySpec.keyName.getName().equals(name)) {
      throw new IllegalArgumentException(
          "NAEParameterSpec key name does not match key name parameter");
    }

    Connection conn;
    try {
      // Any failure getting a connection is wrapped, so callers see NAEException rather than the
      // underlying type.
      conn = NAESessionBase.getConnection(keySpec.session);
    } catch (Exception e) {
      logger.error("Cannot get connection. {}", e);
      throw new NAEException(e);
    }
    try {
      logger.debug("Sending request via KMIP {}", conn.getIPAddress());
      // The response item for this request must echo this id as its batch id.
      long id = conn.nextRequestID();

      // build KMIP request
      KMIPRequest.writeSecretDataRegisterRequest(conn, id, name, keySpec.permissions, secretDataType,
          secretdata);

      // This will advance the response processor to process the register response.
      KMIPResponse kmipResponse = new KMIPResponse();
      ResponseMessage responseMessage = kmipResponse.getResponseMessage(conn);

      // The connection goes back to the pool as soon as the response is read; the parsing below
      // works only on the in-memory message.
      freeConnection(conn);

      // Check if the register was successful and get the uid
      for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
        // Batch ids come back as bytes and are compared as the decimal text of the request id,
        // e.g. request 42 matches batch id "42".
        String batchId = new String(batchItem.getBatchId().getBatchID());

        if (batchId.equals(Long.toString(id))) {
          // A matching item with no payload means the server rejected the request; its result
          // message becomes the exception text.
          if (batchItem.getResponsePayload() == null)
            throw new NAEException(batchItem.getResultMessage().getResultMessage());

          List<Object> attrs = batchItem.getResponsePayload().getAllResponsePayload();
          for (Object attr : attrs) {
            // The first UniqueIdentifier in the payload is kept for activate() and returned; any
            // later ones are ignored.
            if (attr instanceof UniqueIdentifier) {
              uniqueIdentifier = (UniqueIdentifier) attr;
              return uniqueIdentifier.getUniqueIdentifier();
            }
          }
        }
      }
    } catch (IOException e) {
      logger.error("Could not write key register request. {}", e);
      // A connection that failed mid-write is closed and freed with the error flag set, so it is
      // not handed out again. An error while freeing is swallowed so the original IOException is
      // the one reported.
      conn.close();
      try {
        NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
      } catch (IOException e1) {
        /*
         * we ignore this, as we have to free the connection on which the IOExpception was thrown
         * but we'll throw the original exception
         */
      }
      NAEException.throwChainedException("Could not write key register request", e);
    }
    // Reached when no response item matches the request id, or when the matching payload has no
    // UniqueIdentifier.
    return null;
  }

  /**
   * Fetches the secret bytes by name. Every failure is only logged and turns into a null return,
   * so callers must treat null as "not available".
   */
  public byte[] export() {
    KMIPResponse resp = new KMIPResponse();
    Connection conn = null;
    try {
      conn = Session.getConnection(session);

      KMIPRequest.writeGetKeyRequest(conn, name);
      byte[] exp = resp.processGetKeyResponse(conn);

      freeConnection(conn);
      return (exp);
    } catch (Exception e) {
      logger.error(e.getMessage());
      if (conn != null) {
        conn.close();
        freeConnection(conn);
      }
    }
    return (null);
  }

  public byte[] getSecretData() {
    return export();
  }

  public Set<String> listKMIPAttributes() throws NAEException, Exception {
    HashSet<String> attrs = new HashSet<String>();
    Connection conn;
    try {
      // A nonzero cluster synchronization delay routes the request to the connection mapped to
      // this key name rather than to any pooled connection. The other per-key operations below
      // choose their connection the same way.
      if (Config.s_clusterSynchronizationDelay != 0L)
        conn = NAESessionBase.getConnectionForKey(session, name); // get the connection for the
                                                                  // key we want
      else
        conn = NAESessionBase.getConnection(session);
    } catch (Exception e) {
      throw new NAEException(e);
    }
    logger.debug("Send request to NAE Server {}", conn.getIPAddress());
    long id = conn.nextRequestID();

    // build KMIP request
    long batchid = KMIPRequest.writeAttributeListRequest(conn, id, new KeyName(name));

    KMIPResponse response = new KMIPResponse();
    ResponseMessage responseMessage = response.getResponseMessage(conn);

    freeConnection(conn);

    // collect the attribute names from the response
    for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
      String batchId = new String(batchItem.getBatchId().getBatchID());

      // Matching uses the batch id returned by writeAttributeListRequest, not the request id.
      if (batchId.equals(Long.toString(batchid))) {
        for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
          if (attr instanceof AttributeName) {
            AttributeName a = (AttributeName) attr;
            // Names are collected into a set, so a name the server lists more than once appears
            // once.
            attrs.add(a.getAttributeName().getName());
          }
        }
      }
    }
    return attrs;
  }

  /**
   * Delete the secret object by sending a KMIP Del request.
   * 
   * @throws NAEException
   */
  public synchronized void delete() {
    // Synchronized, so only one delete() runs at a time per instance.
    Connection conn;
    try {
      if (Config.s_clusterSynchronizationDelay != 0L)
        conn = NAESessionBase.getConnectionForKey(session, name); // get the connection for
                                                                  // the key we want
      else
        conn = NAESessionBase.getConnection(session);
    } catch (Exception e) {
      throw new NAEException(e);
    }
    logger.debug("Send request to NAE Server {}", conn.getIPAddress());
    long requestID = conn.nextRequestID();
    // The writer returns the batch id it used. That value, not the original request id, is what
    // the response is matched against.
    requestID = sendDeleteRequest(conn, requestID);
    checkDeleteResponse(conn, requestID);
    freeConnection(conn);
  }

  /**
   * Returns the batch id produced by the delete writer; a write failure closes the connection and
   * is rethrown as NAEException.
   */
  private long sendDeleteRequest(Connection conn, long requestID) {
    try {

      // build KMIP request
      requestID = KMIPRequest.writeDelRequest(conn, requestID, new KeyName(name));
    } catch (Exception e) {
      conn.close();
      try {
        NAESessionBase.freeConnectionImpl(session, conn, true);
      } catch (IOException e1) {
        /*
         * we ignore this, as we have to free the connection on which the IOExpception was thrown
         * but we'll throw the original exception
         */
      }
      NAEException.throwChainedException("Could not write secret data del request", e);
    }
    return requestID;
  }

  private void checkDeleteResponse(Connection conn, long requestID) {
    try {
      KMIPResponse processor = new KMIPResponse();
      ResponseMessage responseMessage = processor.getResponseMessage(conn);

      // Check if the delete was successful
      for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
        String batchId = new String(batchItem.getBatchId().getBatchID());
        // Items for other batch ids are ignored. If no item matches, the delete is still logged as
        // successful.
        if (batchId.equals(Long.toString(requestID))) {
          // As long as we are not successful fall thru
          Statuses resultStatus = batchItem.getResultStatus().getResultStatus();
          if (resultStatus != Statuses.Success)
            throw new NAEException(batchItem.getResultMessage().getResultMessage());
        }
      }
      logger.info("Destroy {} Success", name);

      // With cluster synchronization on, the key-to-device mapping for this name is dropped after
      // a successful destroy, so later lookups no longer route by it.
      if (Config.s_clusterSynchronizationDelay != 0L && this.session != null) {
        this.session.removeKeyToDeviceIPMapping(this.name);
      }
    } catch (Exception e) {
      // Every failure here, including a non-success status raised above, closes the connection,
      // frees it with the error flag and is rethrown chained.
      conn.close();
      try {
        NAESessionBase.freeConnectionImpl(session, conn, true);
      } catch (IOException e1) {
        /*
         * we ignore this, as we have to free the connection on which the IOException was thrown but
         * we'll throw the original exception
         */
      }
      NAEException.throwChainedException(e);
    }
  }

  /**
   * Returns a connection to the pool as healthy (error flag false); an IOException while freeing
   * is wrapped in NAEException.
   */
  private void freeConnection(Connection conn) throws NAEException {
    try {
      NAESessionBase.freeConnectionImpl(session, conn, false);
    } catch (IOException e) {
      throw new NAEException(e);
    }
  }

  /**
   * Retrieves list of KMIP attributes. It returns the attributes only which are requested.
   * 
   * @param attributesToBeRead KMIPAttributes class which represents what attributes are needed to
   *        be returned.
   * @throws NAEException Thrown when trying to send GetAttributes request to non-KMIP servers.
   * @throws Exception
   * @return KMIPAttributes that contains the requested attributes
   */
  public KMIPAttributes getKMIPAttributes(KMIPAttributes attributesToBeRead)
      throws NAEException, Exception {
    KMIPAttributes result = new KMIPAttributes();
    // Only KMIP sessions are accepted; the check runs before any connection is taken.
    if (!(session instanceof KMIPSession))
      throw new NAEException("Not a KMIP Session");
    Connection conn;
    try {
      if (Config.s_clusterSynchronizationDelay != 0L)
        conn = NAESessionBase.getConnectionForKey(session, name); // get the connection for
                                                                  // the key we want
      else
        conn = NAESessionBase.getConnection(session);
    } catch (Exception e) {
      throw new NAEException(e);
    }
    logger.debug("Send get attribute request to server {}", conn.getIPAddress());
    long requestID = conn.nextRequestID();

    // The request targets a SecretData object under this name. The batch id it returns is what
    // response items are matched on.
    long batchid = KMIPRequest.writeGetAttributesRequest(conn, requestID, name,
        ObjectType.ObjectTypes.SecretData, attributesToBeRead.getAttributes());
    KMIPResponse response = new KMIPResponse();
    ResponseMessage responseMessage = response.getResponseMessage(conn);
    // return connection
    freeConnection(conn);

    // retrieve attributes from the response
    for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
      String batchId = new String(batchItem.getBatchId().getBatchID());
      if (batchId.equals(Long.toString(batchid))) {
        for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
          if (attr instanceof Attribute)
            result.add((Attribute) attr);
          // The server returns the unique identifier as a separate payload object. It is wrapped
          // into a text-valued UniqueIdentifier attribute so callers find it among the other
          // attributes.
          if (attr instanceof UniqueIdentifier) {
            Attribute uid = new Attribute();
            uid.setAttributeName(new AttributeName(KMIPAttribute.UniqueIdentifier));
            AttributeValue attributevalue = new AttributeValue();
            attributevalue.setTextStringVal(((UniqueIdentifier) attr).getUniqueIdentifier());
            uid.setAttributeValue(attributevalue);
            result.add(uid);
          }
        }
      }
    }
    return result;
  }

  /**
   * Deletes the set of KMIP secret data attributes from the secret data object to which this method
   * is applied.
   * 
   * @param attributesToBeDeleted The set of KMIP secret data attributes that can be deleted
   * @return The list of KMIPDeleteResult Objects
   * @throws Exception
   */
  public ArrayList<KMIPDeleteResult> deleteKMIPAttributes(KMIPAttributes attributesToBeDeleted)
      throws NAEException, Exception {
    ArrayList<KMIPDeleteResult> result = new ArrayList<KMIPDeleteResult>();
    if (!(session instanceof KMIPSession))
      throw new NAEException("Not a KMIP Session");
    Connection conn;
    try {
      if (Config.s_clusterSynchronizationDelay != 0L)
        conn = NAESessionBase.getConnectionForKey(session, name); // get the connection for
                                                                  // the key we want
      else
        conn = NAESessionBase.getConnection(session);
    } catch (Exception e) {
      throw new NAEException(e);
    }
    logger.debug("Send delete attribute request to server {}", conn.getIPAddress());
    long requestID = conn.nextRequestID();
    // build KMIP request
    KMIPRequest.writeDeleteAttributesRequest(conn, requestID, name,
        ObjectType.ObjectTypes.SecretData, attributesToBeDeleted);

    KMIPResponse response = new KMIPResponse();
    ResponseMessage responseMessage = response.getResponseMessage(conn);
    // return connection
    freeConnection(conn);
    // retrieve attributes from the response
    for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
      // Every response item is checked, not only the one for this request. The first failure
      // throws and discards the results gathered so far.
      Statuses status = batchItem.getResultStatus().getResultStatus();
      if (status != Statuses.Success)
        throw new NAEException(batchItem.getResultMessage().getResultMessage());
      for (Object attr : batchItem.getResponsePayload().getAllResponsePayload()) {
        if (attr instanceof Attribute) {
          AttributeName atName = ((Attribute) attr).getAttributeName();
          // The status here is always Success, since failures threw above.
          result.add(new KMIPDeleteResult(atName.toString(), status));
        }
      }
    }
    return result;
  }

  /**
   * Adds the set of KMIP secret data attributes to the secret data object to which this method is
   * applied.
   * 
   * @param attributes The set of KMIP secret data attributes that are only valid for the attributes
   *        that can be added.
   * @throws NAEException Will throw NAEException with the appropriate error message.
   * @throws Exception
   */
  public void addKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
    if (!(session instanceof KMIPSession))
      throw new NAEException("Not a KMIP Session");
    Connection conn;
    try {
      if (Config.s_clusterSynchronizationDelay != 0L)
        conn = NAESessionBase.getConnectionForKey(session, name); // get the connection for
                                                                  // the key we want
      else
        conn = NAESessionBase.getConnection(session);
    } catch (Exception e) {
      throw new NAEException(e);
    }
    logger.debug("Send add attribute request to server {}", conn.getIPAddress());
    long requestID = conn.nextRequestID();
    // build KMIP request
    KMIPRequest.writeAddAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData,
        attributes);

    KMIPResponse response = new KMIPResponse();
    ResponseMessage responseMessage = response.getResponseMessage(conn);
    freeConnection(conn);

    // check the status of each response item
    for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
      // Every response item must report Success; the first failure throws with the server's
      // message.
      Statuses status = batchItem.getResultStatus().getResultStatus();
      if (status != Statuses.Success)
        throw new NAEException(batchItem.getResultMessage().getResultMessage());
    }
  }

  /**
   * Modifies the set of KMIP secret data attributes to the set that are provided in the list.
   * 
   * @param attributes The set of KMIP secret data attributes that can be modified.
   * @throws NAEException
   * @throws Exception
   */
  public void modifyKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
    if (!(session instanceof KMIPSession))
      throw new NAEException("Not a KMIP Session");
    Connection conn;
    try {
      if (Config.s_clusterSynchronizationDelay != 0L)
        conn = NAESessionBase.getConnectionForKey(session, name); // get the connection for
                                                                  // the key we want
      else
        conn = NAESessionBase.getConnection(session);
    } catch (Exception e) {
      throw new NAEException(e);
    }
    logger.debug("Send modify attribute request to server {}", conn.getIPAddress());
    long requestID = conn.nextRequestID();
    // build KMIP request
    KMIPRequest.writeModifyAttributesRequest(conn, requestID, name, ObjectType.ObjectTypes.SecretData,
        attributes);

    KMIPResponse response = new KMIPResponse();
    ResponseMessage responseMessage = response.getResponseMessage(conn);
    freeConnection(conn);

    // check the status of each response item
    for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
      // As in addKMIPAttributes, the first item without Success throws with the server's message.
      Statuses status = batchItem.getResultStatus().getResultStatus();
      if (status != Statuses.Success)
        throw new NAEException(batchItem.getResultMessage().getResultMessage());
    }
  }

  /**
   * Activates the secret data object to which this method is applied.
   * 
   * @return the secret data's UID.
   * @throws NAEException
   * @throws Exception
   */
  public String activate() throws Exception {
    // Activation addresses the object by the id from register(), not by name.
    String uid = uniqueIdentifier.getUniqueIdentifier();
    if (!(session instanceof KMIPSession))
      throw new NAEException("Not a KMIP Session");

    Connection conn;
    try {
      if (Config.s_clusterSynchronizationDelay != 0L)
        conn = NAESessionBase.getConnectionForKey(session, name); // get the connection for
                                                                  // the key we want
      else
        conn = NAESessionBase.getConnection(session);
    } catch (Exception e) {
      throw new NAEException(e);
    }

    logger.debug("Send activate request to server {}", conn.getIPAddress());

    // build KMIP request
    long id = conn.nextRequestID();
    KMIPRequest.writeActivateRequest(conn, id, uid);

    KMIPResponse response = new KMIPResponse();
    ResponseMessage responseMessage = response.getResponseMessage(conn);

    try {
      NAESessionBase.freeConnectionImpl(session, conn, false);
    } catch (IOException e) {
      throw new NAEException(e);
    }

    // read the response
    for (ResponseBatchItem batchItem : responseMessage.getResponseBatchItems()) {
      String batchId = new String(batchItem.getBatchId().getBatchID());
      if (batchId.equals(Long.toString(id))) {
        Statuses responseStatus = batchItem.getResultStatus().getResultStatus();
        if (responseStatus != Statuses.Success) {
          throw new NAEException("Could not revoke: " + batchItem.getResultMessage().getResultMessage());
        } else {
          List<Object> objList = batchItem.getResponsePayload().getAllResponsePayload();
          for (Object o : objList) {
            if (o instanceof UniqueIdentifier) {
              // If the server echoes a UniqueIdentifier, it replaces the local one in the return
              // value; otherwise the id that was sent is returned.
              uid = ((UniqueIdentifier) o).getUniqueIdentifier();
              break;
            }
          }
        }
      }
    }
    // Also returned unchanged when no response item matches the request id.
    return uid;
  }
}
