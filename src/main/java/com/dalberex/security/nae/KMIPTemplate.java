/*
 * Manages a named KMIP template on the server through a session's pooled connection. register
 * sends the template and keeps the unique identifier the server returns, destroy deletes the
 * template by name, and get fetches it and replaces the cached attribute set. The getAttributes
 * methods call get only while nothing is cached, so attributes given to the constructor are
 * returned without a server round trip. Each network method marks the connection broken when it
 * frees it after a write or read failure and then rethrows. Otherwise it frees the connection
 * normally before examining the response.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.OperationTypes;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.Template;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.security.nae.KMIPAttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPResultStatuses.Statuses;

import java.util.ArrayList;
import java.util.List;

public class KMIPTemplate {

  String templateName;
  KMIPAttributes attributes;
  /**
   * Set only by a successful register and null until then; destroy and get work by name and do not
   * use it.
   */
  String uid = null;
  KMIPSession session = null;

  public String getName() {
    return templateName;
  }

  public void setName(String n) {
    this.templateName = n;
  }

  public KMIPAttributes getAttributes() throws Exception {
    // If get finds no Template in the response, the cache stays null and null is returned.
    if (this.attributes == null)
      get();
    return this.attributes;
  }
  
  // when requested, the Name and InitialDate attributes are left out
  public KMIPAttributes getAttributes(boolean excludeNameAndDate) throws Exception {
    if (this.attributes == null)
      get();
    if(excludeNameAndDate)
      return filterAttributes();
    else
      return this.attributes;
  }

  /**
   * Builds a new set and leaves the cache unchanged. For example, cached Name, InitialDate and
   * CryptographicLength give a set holding only CryptographicLength.
   */
  private KMIPAttributes filterAttributes() {
    KMIPAttributes generic = new KMIPAttributes();
    for (Attribute attribute : this.attributes.getAttributeList()) {
      KMIPAttribute kmipAttribute = attribute.getAttributeName().getAttributeName();
      if (kmipAttribute == KMIPAttribute.Name)
        continue;
      if (kmipAttribute == KMIPAttribute.InitialDate)
        continue;
      generic.add(attribute);
    }
    return generic;
  }

  public void setAttributes(KMIPAttributes attrs) {
    this.attributes = attrs;
  }

  public String getUID() {
    return uid;
  }

  public KMIPTemplate(KMIPSession ksession, String name, KMIPAttributes attrs) {
    this.session = ksession;
    this.templateName = name;
    this.attributes = attrs;
  }

  public KMIPTemplate(KMIPSession ksession, String name) {
    this.session = ksession;
    this.templateName = name;
    this.attributes = null;
  }

  public void register() throws Exception {
    Connection conn = NAESessionBase.getConnection(session);
    KMIPResponse kmipResponse = new KMIPResponse();
    ResponseMessage responseMessage;
    try {
      KMIPRequest.writeRegisterTemplateRequest(conn, templateName, this);
      responseMessage = kmipResponse.getResponseMessage(conn);
    } catch (Exception e) {
      session.freeConnectionImpl(session, conn, true);
      throw e;
    }
    // The connection goes back to the pool before the status check, so a failed result still
    // releases it.
    session.freeConnectionImpl(session, conn, false);
    
    // Only the first batch item is examined, and the first element of its payload is taken as the
    // UniqueIdentifier.
    ResponseBatchItem batchItem = responseMessage.getResponseBatchItems().get(0);
    if (batchItem.getResultStatus().getResultStatus() != Statuses.Success)
      throw new NAEException("Error from KMIP register template request");
    uid = ((UniqueIdentifier) batchItem.getResponsePayload().getAllResponsePayload().get(0)).getUniqueIdentifier();
  }

  public void destroy() throws Exception {
    Connection conn = NAESessionBase.getConnection(session);
    // Delete is the only request here that draws an explicit request id from the connection.
    long id = conn.nextRequestID();
    KMIPResponse kmipResponse = new KMIPResponse();
    ResponseMessage responseMessage;
    try {
      // Deletes by template name, not by the uid stored after register.
      KMIPRequest.writeDelRequest(conn, id, templateName);
      responseMessage = kmipResponse.getResponseMessage(conn);
    } catch (Exception e) {
      session.freeConnectionImpl(session, conn, true);
      throw e;
    }
    session.freeConnectionImpl(session, conn, false);
    ResponseBatchItem batchItem = responseMessage.getResponseBatchItems().get(0);
    if (batchItem.getResultStatus().getResultStatus() != Statuses.Success)
      throw new NAEException("Error from KMIP delete template request");
  }

  public void get() throws Exception {
    Connection conn = NAESessionBase.getConnection(session);
    KMIPResponse kmipResponse = new KMIPResponse();
    ResponseMessage responseMessage;
    try {
      KMIPRequest.writeGetKeyRequest(conn, templateName);
      responseMessage = kmipResponse.getResponseMessage(conn);
    } catch (Exception e) {
      session.freeConnectionImpl(session, conn, true);
      throw e;
    }
    session.freeConnectionImpl(session, conn, false);

    ArrayList<ResponseBatchItem> batchItems = responseMessage.getResponseBatchItems();
    for(ResponseBatchItem batchItem : batchItems) {
      // Any unsuccessful batch item aborts, even one that comes before the Get item.
      if (batchItem.getResultStatus().getResultStatus() != Statuses.Success)
        throw new NAEException("Get template KMIP exception: " + batchItem.getResultMessage().getResultMessage());
      
      // Only Get items update the cache, and each Template found replaces it, so the last one
      // wins.
      if(batchItem.getOperation().getOperationType() == OperationTypes.OperationType.Get){
        List<Object> objects = batchItem.getResponsePayload().getAllResponsePayload();
        for (Object o : objects) {
          if (o instanceof Template) {
            Template t = (Template) o;
            this.attributes = new KMIPAttributes();
            // The new KMIPAttributes takes the Template's attribute list directly through its
            // field.
            this.attributes.attributes = t.getAttributes();
          }
        }
      }
    }
  }


}
