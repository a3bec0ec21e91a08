/*
 * Turns all objects of an access event into a single T_BASIS_OBJECT_PARTITION change and saves it
 * through the DAO. init must run first, because it stores the event document and state id in
 * fields that execute reads. execute calls buildUpdateQuery to derive the partition object from
 * the event objects. It then tags the result with the state id and passes it to changeObjects,
 * turning data failures into a status 2 response.
 */
package com.ec.frmw.co.screens.model.ejb.access;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PartitionsBusinessAction extends AbstractBusinessAction {

  /**
   * Both fields are set by init and stay null until it runs.
   */
  private Document doc;
  private String stateId;

  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    // Status 2 remains unless changeObjects returns normally.
    response.setStatusCode(2);

    try {
      DAO dao = DAOUtil.getDAO();
      XMLFormatHelper helper = new XMLFormatHelper(buildUpdateQuery());
      helper.addFunctionalObject(stateId);
      // DAO, SQL and number format failures become status 2 with the message as text. A naming
      // failure is rethrown instead.
      dao.changeObjects(helper.getDocument(), conn);
      response.setStatusCode(0);
    } catch (NamingException namingException) {
      getLogger().fatal("Failed to get DAO ", namingException);
      throw new BusinessActionExecuteException("Failed to get DAO ", namingException);
    } catch (DAOException daoException) {
      getLogger().warn("Failed update ", daoException);
      response.setStatusCode(2);
      response.setText(daoException.getMessage());
    } catch (SQLException sqe) {
      getLogger().warn("Failed update ", sqe);
      String msg = sqe.getMessage();
      // Remove \r and \n from the message.
      msg = msg.replace('\n', ' ');
      msg = msg.replace('\r', ' ');
      response.setStatusCode(2);
      response.setText(msg);

    } catch (NumberFormatException nfe) {
      getLogger().warn("Failed update ", nfe);
      response.setStatusCode(2);
      response.setText(nfe.getMessage());

    }

    return response;
  }


  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    super.init(userEvent);
    this.doc = userEvent.getDocument();
    this.stateId = userEvent.getStateID();

    if (getLogger().isDebugEnabled()) {
      try {
        getLogger().debug("UserEvent xml = " + XMLFormatHelper.toXml(doc));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document", e);
      }
    }
  }

  /*
    Combines all objects of the event into one T_BASIS_OBJECT_PARTITION object whose
    ATTRIBUTE_TEXT and READ_ONLY properties hold IN lists of the object ids.
  */
  private Document buildUpdateQuery() throws BusinessActionExecuteException, SQLException {
    // objectId and readOnly collect quoted, comma-joined ids. createId and uniqueId keep the
    // PARTITION_ID of the last create and the last non-create object seen.
    String objectId = null;
    String uniqueId = null;
    String createId = null;
    String readOnly = null;
    List<Element> objects = doc.selectNodes("/data/object");
    List<String> statuses = new ArrayList<String>();
    // The last object with a non-empty datalastupdateddate decides the date, which is used only
    // when the result is not a create.
    String datalastupdateddate = null;
    Set<String> uniqueObjectIds = new HashSet<String>();
    Set<String> uniqueReadOnlyIds = new HashSet<String>();

    for (Element element : objects) {
      String tmpDate = element.attributeValue("datalastupdateddate");
      if (tmpDate != null && tmpDate.length() > 0) {
        datalastupdateddate = tmpDate;        
      }
      String status = element.attributeValue("status");
      statuses.add(status);
      List<Element> properties = element.selectNodes("property");
      for (Element property : properties) {
        String propStatus = property.attributeValue("status");
        String name = property.attributeValue("name");

        // An unchanged object with a created property gives back one unchanged entry from
        // statuses; List.remove drops only the first equal element and does nothing once none are
        // left. That object's other properties are still visited, so an unchanged object that
        // gains a property can let the result become a create.
        if ("unchanged".equals(status) && "create".equals(propStatus)) {
          statuses.remove(status);
          continue;
        } else if (!"remove".equals(status)) {
          if ("OBJECT_ID".equals(name)) {
            String addObjId = property.attributeValue("datavalue");
            if (objectId != null) {
              // Ids are joined with ',' and the outer quotes are added after the loop. For A, B
              // and O'X, the list becomes ('A','B','O''X').
              objectId += "','" + escapeQuotes(addObjId);
            } else {
              objectId = escapeQuotes(addObjId);
            }
            // Test for unique indexes
            if (uniqueObjectIds.contains(addObjId)) {
              throw new SQLException("ORA-00001: Unique constraint on object ids in the ATTRIBUTE_TEXT property.");
            }
            uniqueObjectIds.add(addObjId);
          } else if ("READ_ONLY".equals(name) && "Y".equals(property.attributeValue("datavalue"))) {
            // For READ_ONLY = Y, the id listed is the owning object's OBJECT_ID, not the property
            // value.
            String readOnlyId = element.selectSingleNode("property[@name='OBJECT_ID']/@datavalue").getText();
            if (readOnly != null) {
              readOnly += "','" + escapeQuotes(readOnlyId);
            } else {
              readOnly = escapeQuotes(readOnlyId);
            }
            // Test for unique indexes
            if (uniqueReadOnlyIds.contains(readOnlyId)) {
              throw new SQLException("ORA-00001: Unique constraint on object ids in the READ_ONLY property.");
            }
            uniqueReadOnlyIds.add(readOnlyId);
          }
        }
        // PARTITION_ID is also read from removed objects, so a remove still supplies the id of the
        // row to change.
        if ("PARTITION_ID".equals(name)) {
          if ("create".equals(status)) {
            createId = property.attributeValue("datavalue");
          } else {
            uniqueId = property.attributeValue("datavalue");
          }
        }
      }
    }

    if (objectId != null) { objectId = "('" + objectId + "')"; }
    if (readOnly != null) { readOnly = "('" + readOnly + "')"; }

    // Create new document
    Element data = DocumentHelper.createElement("data");

    Element classElement = DocumentHelper.createElement("class");
    classElement.addAttribute("name", "T_BASIS_OBJECT_PARTITION");
    data.add(classElement);

    Element objectElement = DocumentHelper.createElement("object");
    objectElement.addAttribute("name", "T_BASIS_OBJECT_PARTITION");
    String status = "unchanged";

    // Worked cases: any unchanged or modify gives modify; [create, create] gives create; [remove]
    // gives remove; [create, remove] and an empty list fall through to modify.
    if (statuses.contains("unchanged") || statuses.contains("modify")) {
      status = "modify";
    } else if (statuses.contains("create") && !statuses.contains("remove")) {
      status = "create";
    } else if (!statuses.contains("create") && statuses.contains("remove")) {
      status = "remove";
    } else {
      status = "modify";
    }
    objectElement.addAttribute("status", status);
    data.add(objectElement);

    // A create carries both IN lists with operator IN on attribute OBJECT_ID, linked to the access
    // row by the created objects' PARTITION_ID. Any other status updates only the two lists, on
    // the row named by the id element and with the collected datalastupdateddate.
    if ("create".equals(status)) {
      Element property = DocumentHelper.createElement("property");
      property.addAttribute("name", "ATTRIBUTE_TEXT");
      property.addAttribute("datavalue", objectId);
      property.addAttribute("status", status);
      objectElement.add(property);

      property = DocumentHelper.createElement("property");
      property.addAttribute("name", "READ_ONLY");
      property.addAttribute("datavalue", readOnly);
      property.addAttribute("status", status);
      objectElement.add(property);

      property = DocumentHelper.createElement("property");
      property.addAttribute("name", "OPERATOR");
      property.addAttribute("datavalue", "IN");
      property.addAttribute("status", status);
      objectElement.add(property);

      property = DocumentHelper.createElement("property");
      property.addAttribute("name", "ATTRIBUTE_NAME");
      property.addAttribute("datavalue", "OBJECT_ID");
      property.addAttribute("status", status);
      objectElement.add(property);

      property = DocumentHelper.createElement("property");
      property.addAttribute("name", "T_BASIS_ACCESS_ID");
      property.addAttribute("datavalue", createId);
      property.addAttribute("status", status);
      objectElement.add(property);
    } else {
      objectElement.addAttribute("datalastupdateddate", datalastupdateddate);
      Element property;
      
      property = DocumentHelper.createElement("property");
      property.addAttribute("name", "ATTRIBUTE_TEXT");
      property.addAttribute("datavalue", objectId);
      property.addAttribute("status", status);
      objectElement.add(property);

      property = DocumentHelper.createElement("property");
      property.addAttribute("name", "READ_ONLY");
      property.addAttribute("datavalue", readOnly);
      property.addAttribute("status", status);
      objectElement.add(property);

      Element idElement = DocumentHelper.createElement("id");
      idElement.setText(uniqueId);
      objectElement.add(idElement);
    }

    // This local doc shadows the field, which still holds the event document.
    Document doc = DocumentHelper.createDocument(data);

    if (getLogger().isDebugEnabled()) {
      try {
        getLogger().debug("Xml after rebuild in business action:\n" + XMLFormatHelper.toXml(doc));
      } catch (IOException e) {
        getLogger().error("Error parsing xml", e);
        throw new BusinessActionExecuteException("Error parsing xml. see stacktrace ", e);
      }
    }

    return doc;
  }

  /**
   * Doubles single quotes so an id such as O'X stays inside its quoted literal as O''X; null
   * passes through unchanged.
   */
  private static String escapeQuotes(String value) {
    return value == null ? null : value.replace("'", "''");
  }

}
