/*
 * Rewrites the event document so that creating or removing an object also creates or removes a
 * matching T_BASIS_OBJECT row, then passes the rewritten eventDoc to the inherited generic DAO
 * action. execute calls modify, which walks every /data/object of eventDoc. For each object with
 * status create or remove, it replaces the shared eventDoc with a new data document holding that
 * object, the class of the first handled object and at most one extra T_BASIS_OBJECT object. The
 * extra row is added only when insertObject or removeObject allow it, and a new id comes from
 * getNewObjectId.
 */
package com.ec.frmw.co.screens.model.ejb.access;

import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PartitionAccessBusinessAction extends GenericDaoBusinessAction {
  /**
   * Status 2 is set first, so an SQL failure in modify leaves the response failed. Only a clean
   * modify sets 0 and lets the inherited execute run on the rewritten eventDoc and supply the
   * response. A BusinessActionExecuteException from modify is not caught and ends the call.
   */
  @Override
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    response.setStatusCode(2);
    try {
      modify(conn);
      response.setStatusCode(0);
    } catch (SQLException sqe) {
      cat.warn("Failed modify ");
      // Remove \r and \n from the message.
      String msg = sqe.getMessage();
      msg = msg.replace('\n', ' ');
      msg = msg.replace('\r', ' ');
      response.setStatusCode(2);
      response.setText(msg);
    }

    // A document that cannot be serialised for debug logging aborts the action, even after a
    // successful modify.
    if (cat.isDebugEnabled()) {
      try {
        cat.debug("Xml after rebuild in business action:\n" + XMLFormatHelper.toXml(eventDoc));
      } catch (IOException e) {
        cat.error("Error parsing xml", e);
        throw new BusinessActionExecuteException("Error parsing xml. see stacktrace ", e);
      }
    }

    // Only execute if there was no prior error in modify
    if (response.getStatusCode() == 0)
      response = (UserEventResponse)super.execute(conn);

    return response;
  }

  /**
   * The object list is taken from the incoming document once, so reassigning eventDoc in the loop
   * does not change what is iterated. Each create or remove object replaces eventDoc with a fresh
   * document, so super.execute gets the one built for the last such object; other statuses are
   * passed over.
   */
  private void modify(Connection conn) throws BusinessActionExecuteException, SQLException {
    boolean insert = insertObject();
    boolean remove = removeObject();
    // inserted and removed limit the extra T_BASIS_OBJECT create and remove to one each; first
    // makes only the first handled object bring its class element.
    boolean inserted = false;
    boolean removed = false;
    boolean first = true;
    List objects = eventDoc.selectNodes("/data/object");
    Iterator it = objects.iterator();
    while (it.hasNext()) {
      Element element = (Element)it.next();
      String status = element.attributeValue("status");
      String name = element.attributeValue("name");
      if (status.equalsIgnoreCase("create")) {
        // Create new document
        Element data = DocumentHelper.createElement("data");
        String objectId = null;
        // Once inserted, or when inserts are not allowed, the id is read from the current eventDoc
        // instead of being generated. After an insert, the T_BASIS_OBJECT object sits first in the
        // rebuilt document, so the first OBJECT_ID in document order is the generated id.
        if (inserted || !insert) {
          objectId = eventDoc.selectSingleNode("//property[@name='OBJECT_ID'][1]/@datavalue").getStringValue();
          cat.debug("objectid = " + objectId);
        } else {
          inserted = true;
          if (cat.isDebugEnabled())
            cat.debug("Add insert to class T_BASIS_OBJECT");

          // Generate id for insert
          Element classElement = DocumentHelper.createElement("class");
          classElement.addAttribute("name", "T_BASIS_OBJECT");
          Element objectElement = DocumentHelper.createElement("object");
          objectElement.addAttribute("name", "T_BASIS_OBJECT");
          objectElement.addAttribute("status", "create");
          data.add(classElement);
          data.add(objectElement);
          Element property = DocumentHelper.createElement("property");
          property.addAttribute("name", "OBJECT_ID");
          property.addAttribute("status", "create");
          objectId = getNewObjectId(conn);
          property.addAttribute("datavalue", objectId);
          objectElement.add(property);
          property = DocumentHelper.createElement("property");
          property.addAttribute("name", "OBJECT_NAME");
          property.addAttribute("status", "create");
          // OBJECT_NAME and APP_ID are copied from the CLASS_NAME and APP_ID properties of the
          // object being created, so both must be present on it.
          property.addAttribute("datavalue", element.selectSingleNode("property[@name='CLASS_NAME']/@datavalue").getText());
          objectElement.add(property);
          property = DocumentHelper.createElement("property");
          property.addAttribute("name", "OBJECT_TYPE");
          property.addAttribute("status", "create");
          property.addAttribute("datavalue", "CLASS");
          objectElement.add(property);
          property = DocumentHelper.createElement("property");
          property.addAttribute("name", "APP_ID");
          property.addAttribute("status", "create");
          property.addAttribute("datavalue", element.selectSingleNode("property[@name='APP_ID']/@datavalue").getText());
          objectElement.add(property);
        }
        if (first) {
          first = false;
          // Add classes
          Element classElement = (Element)eventDoc.selectSingleNode("/data/class[@name='" + name + "']");
          // dom4j will not add an element that still has a parent, so the class element is
          // detached from the source document before it moves into the new one.
          classElement.detach();
          data.add(classElement);
        }
        // Add element
        Element objectElement = (Element)element.clone();
        objectElement.detach();
        data.add(objectElement);
        Element property = (Element)objectElement.selectSingleNode("property[@name='OBJECT_ID']");
        property.addAttribute("datavalue", objectId);
        eventDoc = DocumentHelper.createDocument(data);
      } else if (status.equalsIgnoreCase("remove")) {
        // Create new document
        Element data = DocumentHelper.createElement("data");
        if (first) {
          first = false;
          // Add classes
          Element classElement = (Element)eventDoc.selectSingleNode("/data/class[@name='" + name + "']");
          classElement.detach();
          data.add(classElement);
        }
        // Add element
        Element objectElement = (Element)element.clone();
        objectElement.detach();
        data.add(objectElement);

        // The T_BASIS_OBJECT remove is keyed by the OBJECT_ID of the first removed object and
        // names the row through an id element rather than properties.
        if (!removed && remove) {
          removed = true;
          if (cat.isDebugEnabled())
            cat.debug("Add remove to classes T_BASIS_OBJECT");

          // Read the id to remove
          Element property = (Element)objectElement.selectSingleNode("property[@name='OBJECT_ID']");
          String id = property.attributeValue("datavalue");

          Element classElement = DocumentHelper.createElement("class");
          classElement.addAttribute("name", "T_BASIS_OBJECT");
          objectElement = DocumentHelper.createElement("object");
          objectElement.addAttribute("name", "T_BASIS_OBJECT");
          objectElement.addAttribute("status", "remove");
          Element idElement = DocumentHelper.createElement("id");
          idElement.setText(id);
          objectElement.add(idElement);

          data.add(classElement);
          data.add(objectElement);
        }
        eventDoc = DocumentHelper.createDocument(data);
      }
    }
  }

  /**
   * Calls EcDp_System_Key.assignNextNumber with the key T_BASIS_OBJECT and reads its integer out
   * parameter back as a string. A failure is logged and rethrown, so execute reports it as status
   * 2; the statement and result set are released in every case.
   */
  private String getNewObjectId(Connection conn) throws SQLException {

    String sql = "call EcDp_System_Key.assignNextNumber(?, ?)";
    String assignId = null;
    CallableStatement cstmt = null;
    ResultSet rs = null;
    try {
      cstmt = conn.prepareCall("{" + sql + "}");
      cstmt.setString(1, "T_BASIS_OBJECT");
      cstmt.registerOutParameter(2, Types.INTEGER);
      rs = cstmt.executeQuery();
      assignId = cstmt.getString(2);
    } catch (SQLException e) {
      cat.error("sql failed: " + sql, e);
      throw e;
    } finally {
      ConnectionFactory.cleanUp(cstmt, rs);
    }
    return assignId;
  }

  /**
   * The T_BASIS_OBJECT row should only be inserted if no object
   * in the event is unchanged or modified.
   *
   *@return   A boolean telling if the T_BASIS_OBJECT row should be inserted.
   */
  private boolean insertObject() {
    // Any object whose status is exactly unchanged or modify turns the insert off; an event with
    // only create or remove objects, or with none, returns true.
    boolean insert = true;

    List statuses = eventDoc.selectNodes("//object/@status");
    Iterator it = statuses.iterator();
		while (it.hasNext()) {
	  		Attribute attribute = (Attribute)it.next();
	  		String status = attribute.getStringValue();
	  		if (status.equals("unchanged") || status.equals("modify")) {
				insert = false;
				break;
	  		}
    }

    return insert;
  }
  
    /**
   * The T_BASIS_OBJECT row should only be removed if no object
   * in the event is unchanged or modified.
   *
   *@return   A boolean telling if the T_BASIS_OBJECT row should be removed.
   */
  private boolean removeObject() {
    // Uses the same status test as insertObject, here to decide whether the T_BASIS_OBJECT remove
    // row is added.
    boolean remove = true;

    List statuses = eventDoc.selectNodes("//object/@status");
    Iterator it = statuses.iterator();
		while (it.hasNext()) {
	  		Attribute attribute = (Attribute)it.next();
	  		String status = attribute.getStringValue();
	  		if (status.equals("unchanged") || status.equals("modify")) {
				remove = false;
				break;
	  		}
    }

    return remove;
  }
}
