/*
 * Rewrites a translation screen's event document into a new data document of LANGUAGE_SOURCE and
 * LANGUAGE_TARGET objects, then lets the inherited generic DAO action store it. execute handles
 * the event's created, modified and removed objects in that order. Created sources get consecutive
 * ids counted up from getSourceId, and a target row is added when a TARGET is present. Modified
 * rows look up the stored target through getTarget and become a target create, modify or remove.
 * Removed rows look up the stored source through getSource and mark it removed. The inherited
 * eventDoc field is replaced by the rebuilt document only when no error occurred, so super.execute
 * stores the rewritten objects.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Uses eventDoc, stateId and log, which are not declared here and come from the superclass chain.
 */
public class SaveSourceTargetBusinessAction extends GenericDaoBusinessAction {

  /**
   * These names are written both as class declarations at the top of the output document and as
   * the name of each object.
   */
  private final static String SOURCE_CLASS = "LANGUAGE_SOURCE";
  private final static String TARGET_CLASS = "LANGUAGE_TARGET";
  /**
   * The XPaths are compiled once and shared by all calls. They match only top-level object
   * elements by their status attribute, so objects with any other status, or none, are ignored.
   */
  private final static XPath createXPath =
      DocumentHelper.createXPath("/data/object[@status='create']");
  private final static XPath updateXPath =
      DocumentHelper.createXPath("/data/object[@status='modify']");
  private final static XPath removeXPath =
      DocumentHelper.createXPath("/data/object[@status='remove']");
  /**
   * Applied to DAO result documents to take the first returned object.
   */
  private final static XPath objectXPath =
      DocumentHelper.createXPath("/data/object");

  /**
   * Rewrites the incoming event document into LANGUAGE_SOURCE and
   * LANGUAGE_TARGET objects and then lets the generic DAO action store them.
   */
  public Object execute(final Connection conn) throws
      BusinessActionExecuteException {

    // The status code is set to 0 only after all three passes finish. Catch blocks either set it
    // to 2 or throw.
    UserEventResponse response = new UserEventResponse();
    // The output root carries one class declaration per class before any object elements are
    // appended.
    Element root = DocumentHelper.createElement("data");
    Element elm = DocumentHelper.createElement("class");
    elm.addAttribute("name", SOURCE_CLASS);
    root.add(elm);
    elm = DocumentHelper.createElement("class");
    elm.addAttribute("name", TARGET_CLASS);
    root.add(elm);

    try {
      // The next free id is read once and then incremented in memory for each created source. For
      // example, if the stored maximum is 41, the first create gets 42 and the second gets 43.
      int id = getSourceId(conn);

      List objects = createXPath.selectNodes(eventDoc);
      Iterator it = objects.iterator();
      while (it.hasNext()) {
        Element dataObject = (Element) it.next();

        Element objectElement = DocumentHelper.createElement("object");
        objectElement.addAttribute("name", SOURCE_CLASS);
        objectElement.addAttribute("status", "create");
        root.add(objectElement);

        // Post-increment: this object takes the current value and the counter moves on for the
        // next create.
        String sourceId = "" + id++;
        Element propertyElm = DocumentHelper.createElement("property");
        propertyElm.addAttribute("name", "SOURCE_ID");
        propertyElm.addAttribute("datavalue", sourceId);
        objectElement.add(propertyElm);

        propertyElm = DocumentHelper.createElement("property");
        propertyElm.addAttribute("name", "SOURCE");
        Node n = dataObject.selectSingleNode(
            "property[@name='SOURCE']/@datavalue");
        propertyElm.addAttribute("datavalue", n.getStringValue());
        objectElement.add(propertyElm);

        // Whether a target row is created depends only on a TARGET property being present, not on
        // its value.
        Element targetElm = (Element) dataObject.selectSingleNode(
            "property[@name='TARGET']");
        if (targetElm != null) {
          objectElement = DocumentHelper.createElement("object");
          objectElement.addAttribute("name", TARGET_CLASS);
          objectElement.addAttribute("status", "create");
          root.add(objectElement);

          // The target reuses the newly assigned sourceId so that both rows are linked by the same
          // key.
          propertyElm = DocumentHelper.createElement("property");
          propertyElm.addAttribute("name", "SOURCE_ID");
          propertyElm.addAttribute("datavalue", sourceId);
          objectElement.add(propertyElm);

          propertyElm = DocumentHelper.createElement("property");
          propertyElm.addAttribute("name", "LANGUAGE_ID");
          n = dataObject.selectSingleNode(
              "property[@name='LANGUAGE_ID']/@datavalue");
          propertyElm.addAttribute("datavalue", n.getStringValue());
          objectElement.add(propertyElm);

          propertyElm = DocumentHelper.createElement("property");
          propertyElm.addAttribute("name", "TARGET");
          n = dataObject.selectSingleNode(
              "property[@name='TARGET']/@datavalue");
          propertyElm.addAttribute("datavalue", n.getStringValue());
          objectElement.add(propertyElm);
        }
      }

      // Modify pass: each row is identified by its SOURCE_ID and LANGUAGE_ID, and its TARGET value
      // decides what happens to the stored target.
      objects = updateXPath.selectNodes(eventDoc);
      it = objects.iterator();
      while (it.hasNext()) {
        Element dataObject = (Element) it.next();
        String sourceId = dataObject.selectSingleNode(
            "property[@name='SOURCE_ID']/@datavalue").getStringValue();

        String langId = dataObject.selectSingleNode(
            "property[@name='LANGUAGE_ID']/@datavalue").getStringValue();

        String targetValue = dataObject.selectSingleNode(
            "property[@name='TARGET']/@datavalue").getStringValue();

        // A null result means no target is stored yet for this source and language pair.
        Element objectElement = getTarget(sourceId, langId);
        if (objectElement == null) {
          // With no stored target, a non-empty value becomes a new target row and an empty value
          // is dropped. In both cases continue skips the update branch below.
          if (targetValue != null && !targetValue.equals("")) {
            objectElement = DocumentHelper.createElement("object");
            objectElement.addAttribute("name", TARGET_CLASS);
            objectElement.addAttribute("status", "create");
            root.add(objectElement);

            Element propertyElm = DocumentHelper.createElement("property");
            propertyElm.addAttribute("name", "SOURCE_ID");
            propertyElm.addAttribute("datavalue", sourceId);
            objectElement.add(propertyElm);

            propertyElm = DocumentHelper.createElement("property");
            propertyElm.addAttribute("name", "LANGUAGE_ID");
            propertyElm.addAttribute("datavalue", langId);
            objectElement.add(propertyElm);

            propertyElm = DocumentHelper.createElement("property");
            propertyElm.addAttribute("name", "TARGET");
            propertyElm.addAttribute("status","modify");
            propertyElm.addAttribute("datavalue", targetValue);
            objectElement.add(propertyElm);
          }

          continue;
        }

        // The element belongs to the DAO result document. dom4j refuses to add an element that
        // still has a parent, so it is detached before being moved under the output root.
        objectElement.detach();
        root.add(objectElement);
        // A non-empty value turns the stored target into a modify and an empty or null value into
        // a remove. For example, TARGET "" gives status remove.
        objectElement.addAttribute("status",
                                   targetValue != null && !targetValue.equals(
            "") ? "modify" : "remove");
        // The stored TARGET property is dropped so that only the property built below, carrying
        // the new value and its own status, remains.
        objectElement.selectSingleNode(
            "property[@name='TARGET']").detach();

        Element propertyElm = DocumentHelper.createElement("property");
        propertyElm.addAttribute("name", "TARGET");
        propertyElm.addAttribute("status",targetValue != null && !targetValue.equals(
            "") ? "modify" : "remove");
        propertyElm.addAttribute("datavalue", targetValue);
        objectElement.add(propertyElm);

      }

      // Remove pass: only the source row is looked up and marked. A SOURCE_ID that matches no
      // stored source is skipped.
      objects = removeXPath.selectNodes(eventDoc);
      it = objects.iterator();
      while (it.hasNext()) {
        Element dataObject = (Element) it.next();
        String sourceId = dataObject.selectSingleNode(
            "property[@name='SOURCE_ID']/@datavalue").getStringValue();

        Element sourceElement = getSource(sourceId);
        if (sourceElement == null) {
          continue;
        }
        sourceElement.detach();
        root.add(sourceElement);
        sourceElement.addAttribute("status", "remove");
      }

      // Reached only if every lookup in the three passes succeeded.
      response.setStatusCode(0);

    }
    catch (NamingException ne) {
      // Lookup and infrastructure failures are logged as fatal and abort the action with an
      // exception. DAO, SQL, parse, number and transform failures further down instead return
      // status 2 with the message.
      log.fatal("Failed to get DAO ", ne);
      throw new BusinessActionExecuteException(
          "Failed to get DAO ", ne);

    }
    catch (CreateException ce) {
      log.fatal("Failed to  get DAO", ce);
      throw new BusinessActionExecuteException(
          "Failed to get DAO", ce);

    }
    catch (RemoteException re) {
      log.fatal("Failed update ", re);
      throw new BusinessActionExecuteException(
          "Failed to update ", re);
    }
    catch (DAOException de) {
      log.warn("Failed update ", de);
      response.setStatusCode(2);
      response.setText(de.getMessage());
    }
    catch (SQLException e) {

      log.warn("Failed update ", e);
      // Line breaks are replaced with spaces so that the response text is a single line.
      String msg = e.getMessage();
      msg = msg.replace('\n', ' ');
      msg = msg.replace('\r', ' ');

      response.setStatusCode(2);
      response.setText(msg);
    }
    catch (IOException e) {
      log.fatal("Failed update ", e);
      throw new BusinessActionExecuteException(
          "Failed to update ", e);

    }
    catch (DocumentException e) {
      log.fatal("Failed update ", e);
      throw new BusinessActionExecuteException(
          "Failed to update ", e);

    }
    catch (FinderException e) {
      log.fatal("Failed update ", e);
      throw new BusinessActionExecuteException(
          "Failed to update ", e);

    }
    catch (ParseException e) {
      log.warn("Failed update ", e);
      response.setStatusCode(2);
      response.setText(e.getMessage());
    }
    catch (NumberFormatException e) {
      log.warn("Failed update ", e);
      response.setStatusCode(2);
      response.setText(e.getMessage());
    }
    catch (TransformerException e) {
      log.warn("Failed update ", e);
      response.setStatusCode(2);
      response.setText(e.getMessage());
    }

    // The rewritten document replaces the event document only on success. After a data error, the
    // error response is returned and nothing is stored.
    if (response.getStatusCode() == 0) {
      // The rebuilt root becomes the root of a new document. Because it replaces the shared
      // eventDoc, super.execute reads the rewritten objects and never the original event.
      eventDoc = DocumentHelper.createDocument(root);
      if (log.isDebugEnabled()) {
        try {
          log.debug("new update xml: " +
                    XMLFormatHelper.toXml(eventDoc));
        }
        catch (IOException e1) {
          // Only a failure to format the debug output aborts here. Without debug logging this
          // block is skipped.
          throw new BusinessActionExecuteException(
              "error parsing xml to string", e1);
        }
      }
    }
    // The generic store runs only on success, and its result is returned in place of this
    // response.
    return response.getStatusCode() == 0 ? super.execute(conn) : response;
  }

  /**
   * Returns the next free source id. An empty table makes max()+1 NULL, which gives 1. A
   * non-numeric value throws NumberFormatException, which execute reports as status 2.
   */
  private int getSourceId(Connection conn) throws
      SQLException, NamingException {
    String id = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      // The database computes max+1, so this method itself never scans ids.
      pstmt =
          conn.prepareStatement("select max(source_id)+1 ID from t_basis_language_source");
      rs = pstmt.executeQuery();
      if (rs.next()) {
        id = rs.getString("ID");
      }
    }
    finally {
      // Runs in finally, so the statement and result set are passed to cleanUp even when the query
      // throws. The connection belongs to the caller and stays open.
      ConnectionFactory.cleanUp(pstmt, rs);
    }

    return id != null ? new Integer(id).intValue() : 1;

  }

  /**
   * Builds a query document with a class declaration and one object carrying two equality
   * conditions, LANGUAGE_ID and SOURCE_ID, with no status attribute. It sends the query through
   * the DAO and returns the first matching object, or null when none matches.
   */
  private Element getTarget(String sourceId,
                            String languageId) throws RemoteException,
      IOException, DAOException, ParseException, SQLException, NamingException,
      CreateException, FinderException, DAOException, DAOException,
      TransformerException, DocumentException{
    Element root = DocumentHelper.createElement("data");
    Document doc = DocumentHelper.createDocument(root);
    Element classElm = DocumentHelper.createElement("class");
    classElm.addAttribute("name", TARGET_CLASS);
    root.add(classElm);

    Element objectElm = DocumentHelper.createElement("object");
    objectElm.addAttribute("name", TARGET_CLASS);
    root.add(objectElm);

    Element prop = DocumentHelper.createElement("property");
    prop.addAttribute("name", "LANGUAGE_ID");
    prop.addAttribute("datavalue", languageId);
    prop.addAttribute("operator", "=");
    objectElm.add(prop);

    prop = DocumentHelper.createElement("property");
    prop.addAttribute("name", "SOURCE_ID");
    prop.addAttribute("datavalue", sourceId);
    prop.addAttribute("operator", "=");
    objectElm.add(prop);

    DAO dao = DAOUtil.getDAO();

    XMLFormatHelper queryXml = new XMLFormatHelper();
    queryXml.setDocument(doc);
    // The inherited stateId is attached to the query before it is sent.
    queryXml.addFunctionalObject(stateId);

    if (log.isDebugEnabled()) {
      log.debug("Calling DAO, with query:\n" +
                queryXml.toXml());
    }

    Document resultDoc = dao.getObjects(queryXml.getDocument(), null);
    // The returned element still belongs to resultDoc, which is why execute detaches it before
    // reuse.
    return (Element) objectXPath.selectSingleNode(resultDoc);

  }

  /**
   * Same query shape as getTarget but on the source class, with SOURCE_ID as the only condition.
   * It returns the first matching source object, or null.
   */
  private Element getSource(String sourceId) throws RemoteException,
      IOException, DAOException, ParseException, SQLException, NamingException,
      CreateException, FinderException, DAOException, DAOException,
      TransformerException, DocumentException {
    Element root = DocumentHelper.createElement("data");
    Document doc = DocumentHelper.createDocument(root);
    Element classElm = DocumentHelper.createElement("class");
    classElm.addAttribute("name", SOURCE_CLASS);
    root.add(classElm);

    Element objectElm = DocumentHelper.createElement("object");
    objectElm.addAttribute("name", SOURCE_CLASS);
    root.add(objectElm);

    Element prop = DocumentHelper.createElement("property");
    prop.addAttribute("name", "SOURCE_ID");
    prop.addAttribute("datavalue", sourceId);
    prop.addAttribute("operator", "=");
    objectElm.add(prop);

    InitialContext initialContext = new InitialContext();
    // The DAO is looked up through JNDI here. A NamingException propagates to execute, which
    // aborts the action.
    DAO dao = (DAO)initialContext.lookup(DAO.JNDI_GLOBAL_NAME);

    XMLFormatHelper queryXml = new XMLFormatHelper();
    queryXml.setDocument(doc);
    queryXml.addFunctionalObject(stateId);

    if (log.isDebugEnabled()) {
      log.debug("Calling DAO, with query:\n" + queryXml.toXml());
    }

    Document resultDoc = dao.getObjects(queryXml.getDocument(), null);
    return (Element)objectXPath.selectSingleNode(resultDoc);

  }

}
