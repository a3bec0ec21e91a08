/*
 * Gives every newly created user the WEB role. For each object with status create, it reads
 * USER_ID and APP_ID and builds a separate T_BASIS_USERROLE create document. Each document is
 * tagged with the state id from init and saved through the DAO on the transaction connection
 * passed to execute. A DAO or number-format error stops the loop with status 2, after any earlier
 * inserts have been sent. Naming and I/O errors are rethrown as BusinessActionExecuteException.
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
import java.util.List;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class InsertUserBusinessAction extends AbstractBusinessAction {

    private Document doc;
    private String stateId;
    
    public Object execute(Connection transactionConnection) throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();

        try {

            DAO dao = DAOUtil.getDAO();

            List<Element> objects = doc.selectNodes("/data/object");

            /*
             * For every created user, add the "WEB" role
             */
            for (Element element : objects) {
                final String status = element.attributeValue("status");

                // The check ignores case; modified, removed or unchanged objects get no role.
                if ("create".equalsIgnoreCase(status)) {

                    String userId = null;
                    String appId = null;

                    List<Element> properties = element.selectNodes("property");
                    // Property names are matched ignoring case. A later duplicate overwrites an
                    // earlier one, and an absent property leaves the id null.
                    for (Element property : properties) {

                        final String name = property.attributeValue("name");

                        if ("APP_ID".equalsIgnoreCase(name)) {
                            appId = property.attributeValue("datavalue");
                        } else if ("USER_ID".equalsIgnoreCase(name)) {
                            userId = property.attributeValue("datavalue");
                        }
                    }

                    if (getLogger().isDebugEnabled())
                        getLogger().debug("Adding WEB role to new user. userId: " + userId + ", appId: " + appId);

                    Document createQuery = buildXml(userId, appId);

                    XMLFormatHelper helper = new XMLFormatHelper(createQuery);
                    helper.addFunctionalObject(stateId);
                    // toXml is only called with debug on; its IOException is caught below and
                    // rethrown.
                    if (getLogger().isDebugEnabled())
                        getLogger().debug("Query inserting userrole: \n" + helper.toXml());
                    dao.changeObjects(helper.getDocument(), transactionConnection);

                    // Set once per created user. With no created objects the response keeps the
                    // code a new UserEventResponse starts with.
                    response.setStatusCode(0);
                }
            }
        } catch (NamingException ne) {
            getLogger().fatal("Failed to get DAO ", ne);
            throw new BusinessActionExecuteException("Failed to get DAO ", ne);

        } catch (DAOException | NumberFormatException de) {
            // Stops at the failing user; the DAO message becomes the response text.
            getLogger().warn("Failed update ", de);
            response.setStatusCode(2);
            response.setText(de.getMessage());

        } catch (IOException e) {
            getLogger().fatal("Failed update ", e);
            throw new BusinessActionExecuteException("Failed to update ", e);
        }

        return response;
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);

        this.doc = userEvent.getDocument();
        this.stateId = userEvent.getStateID();

        if (getLogger().isDebugEnabled()) try {
            getLogger().debug("UserEvent xml = " + XMLFormatHelper.toXml(doc));
        } catch (IOException e) {
            throw new UnableToMakeBusinessAction("Error parsing document", e);
        }
    }

    /**
     * The local doc hides the field of the same name. Builds one object with USER_ID, APP_ID and a
     * fixed ROLE_ID of WEB, all with status create.
     */
    private Document buildXml(String userIdValue, String appIdValue) {

        Element data = DocumentHelper.createElement("data");
        Document doc = DocumentHelper.createDocument(data);

        Element classElement = DocumentHelper.createElement("class");
        classElement.addAttribute("name", "T_BASIS_USERROLE");
        
        Element objectElement = DocumentHelper.createElement("object");
        objectElement.addAttribute("name", "T_BASIS_USERROLE");
        objectElement.addAttribute("status", "create");

        Element property = DocumentHelper.createElement("property");
        property.addAttribute("name", "USER_ID");
        property.addAttribute("status", "create");
        property.addAttribute("datavalue", userIdValue);
        objectElement.add(property);

        property = DocumentHelper.createElement("property");
        property.addAttribute("name", "APP_ID");
        property.addAttribute("status", "create");
        property.addAttribute("datavalue", appIdValue);
        objectElement.add(property);

        property = DocumentHelper.createElement("property");
        property.addAttribute("name", "ROLE_ID");
        property.addAttribute("status", "create");
        property.addAttribute("datavalue", "WEB");
        objectElement.add(property);
        data.add(objectElement);
        // The object is appended before the class element, so the children of data are in that
        // order.
        data.add(classElement);

        return doc;
    }
}
