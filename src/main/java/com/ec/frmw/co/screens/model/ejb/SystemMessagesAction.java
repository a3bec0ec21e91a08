/*
 * Applies create, modify and remove requests for system messages that arrive as XML in a user
 * event. init keeps the event document. execute walks each /data/object element, sending create
 * and modify objects to save and remove objects to remove; objects with any other status are
 * ignored. save and remove look up the system message EJB through JNDI and refuse to touch a
 * message whose post date is earlier than the current time, signalling this with
 * SystemMessageException. execute turns that refusal into a status 2 response with text, while
 * EJB, naming, create and remove failures are logged and rethrown as
 * BusinessActionExecuteException.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.co.screens.util.SystemMessageException;
import com.ec.frmw.systemmessage.SystemMessageEJB;
import com.ec.frmw.systemmessage.SystemMessageEJBHome;
import com.ec.frmw.systemmessage.SystemMessageLocal;
import com.ec.frmw.systemmessage.SystemMessagePK;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

public class SystemMessagesAction extends AbstractBusinessAction {

    /**
     * Set only in init, so init must run before execute, which selects the objects from this
     * document.
     */
    private Document eventDoc;

    /**
     * Objects are handled in document order, and the first exception ends the loop, so objects
     * after the failing one are not processed.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        String status;
        Element element;
        UserEventResponse response = new UserEventResponse();
        try {
            //parse all elements in xml
            List objects = eventDoc.selectNodes("/data/object");
            Iterator it = objects.iterator();
            cat.debug("traversing objects to be stored");

            while (it.hasNext()) {
                element = (Element) it.next();
                status = element.attributeValue("status");
                // Status comes from the object's status attribute; an object with no status or any
                // other value passes through untouched.
                if (status != null && ("create".equals(status) || "modify".equals(status))) {
                    cat.debug("Storing message with id: " + element.element("id").getText());
                    save(element, status);
                }
                if ("remove".equals(status)) {
                    cat.debug("JallaRemoving message with id: " + element.element("id").getText());
                    remove(element, status);
                }
            }
            // Status 0 is set only when every object has been handled without an exception.
            response.setStatusCode(0);
        } catch (EJBException e) {
            cat.fatal("Error with customise module", e);
            response.setText(e.getMessage());
            response.setStatusCode(2);
            throw new BusinessActionExecuteException("Error with customise module", e);
        } catch (CreateException e) {
            cat.fatal("Error with customise module", e);
            response.setText(e.getMessage());
            response.setStatusCode(2);
            throw new BusinessActionExecuteException("Error with customise module", e);
        } catch (NamingException e) {
            cat.fatal("Error with customise module", e);
            response.setText(e.getMessage());
            response.setStatusCode(2);
            throw new BusinessActionExecuteException("Error with customise module", e);
        } catch (SystemMessageException e) {
            cat.fatal("Not allowed to change already posted records. ", e);
            response.setText("Not allowed to change already posted records: " + e.getMessage());
            response.setStatusCode(2);
        } catch (RemoveException e) {
            cat.fatal("Error with customise module", e);
            response.setText(e.getMessage());
            response.setStatusCode(2);
            throw new BusinessActionExecuteException("Error with customise module", e);
        }
        return response;
    }

    /**
     * Stores the document and serializes it for the log only when debug logging is on; a
     * serialization failure then aborts initialisation.
     */
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);

        //Keeps a handle to the event document for the worker methods
        eventDoc = userEvent.getDocument();

        if (cat.isDebugEnabled()) {
            try {
                cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }

    }

    //Creates or modifies a system message; posted messages may not be changed
    private void save(Element element, String status) throws CreateException, NamingException, SystemMessageException {
        // Properties are matched on their name attribute and their datavalue is taken; unknown
        // names are skipped, a repeated name keeps its last value, and a property missing from the
        // object leaves its variable null.
        InitialContext initialContext = new InitialContext();
        Object objRef = initialContext.lookup(SystemMessageEJB.JNDI_LOCAL_HOME_NAME);
        SystemMessageEJBHome systemMessageEJBHome = (SystemMessageEJBHome) objRef;
        String message = null;
        String messageId = null;
        String subject = null;
        String msg_type = null;
        String priority = null;
        String expireDate = null;
        String postDate = null;
        Element property;
        String name;
        List properties = element.selectNodes("property");
        Iterator prop_it = properties.iterator();
        while (prop_it.hasNext()) {
            property = (Element) prop_it.next();
            name = property.attributeValue("name");
            if ("SUBJECT".equals(name)) {
                subject = property.attributeValue("datavalue");
            } else if ("MESSAGE".equals(name)) {
                message = property.attributeValue("datavalue");
            } else if ("EXPIRE_DATE".equals(name)) {
                expireDate = property.attributeValue("datavalue");
            } else if ("POST_DATE".equals(name)) {
                postDate = property.attributeValue("datavalue");
            } else if ("MESSAGE_TYPE".equals(name)) {
                msg_type = property.attributeValue("datavalue");
            } else if ("PRIORITY".equals(name)) {
                priority = property.attributeValue("datavalue");
            }
        }
        // The id child must be present. For create it is only logged; for modify it is parsed with
        // Integer.parseInt, so a non-numeric id throws NumberFormatException.
        messageId = element.element("id").getText();
        // Replacing the space with T turns a space-separated date-time into the T-separated form
        // before it is parsed or handed to the EJB; absent dates stay null.
        if (expireDate != null) expireDate = expireDate.replace(' ', 'T');
        if (postDate != null) postDate = postDate.replace(' ', 'T');
        cat.debug("Have found the following values for the system message object messageId:" + messageId + ", message: " + message + ",subject; " + subject + ",expireDate; " + expireDate + ",postDate; " + postDate);

        // For create, the incoming post date is checked: a new message must be posted now or
        // later, so an earlier post date is rejected before create is called.
        if ("create".equals(status)) {
            //Create a new system message unless its post date has already passed
            Date p_post_date = null, systemdate = null;
            try {
                p_post_date = DateHelper.toDate(postDate);
            } catch (ParseException px) {
                throw new SystemMessageException("ParseException while getting todays post_date: ", px);
            }
            try {
                // The current time is read as text from DateHelper.getNow and parsed with the same
                // helper as the post date, so both Dates come from one parser.
                systemdate = DateHelper.toDate(DateHelper.getNow());
            } catch (ParseException px) {
                throw new SystemMessageException("ParseException while getting todays date: ", px);
            }
            // before is strict, so a post date equal to the current time is accepted.
            if (p_post_date.before(systemdate)) {
                throw new SystemMessageException("Not allowed to change a message which has already been posted. ");
            }
            cat.debug("Creating a new system message");
            systemMessageEJBHome.create(message, subject, msg_type, priority, expireDate, postDate);
        } else if ("modify".equals(status)) {
            // The key combines the numeric id with the configuration key; here it only feeds the
            // debug message, while the lookup below passes the plain integer id.
            SystemMessagePK p = new SystemMessagePK(Integer.parseInt(messageId), ConnectionFactory.getConfigKey());
            cat.debug("Modify system message with message id " + p.getMessageNo().intValue());

            //Retrieves the stored message and modifies it.

            InitialContext init = new InitialContext();
            // This uses the application JNDI name rather than the local home used for create;
            // findByPrimaryKey loads the stored message into this bean before its post date is
            // read.
            SystemMessageLocal systemMessage = (SystemMessageLocal) init.lookup(SystemMessageEJB.JNDI_APP_NAME);
            systemMessage.findByPrimaryKey(Integer.parseInt(messageId));
            // Modify checks the stored post date, not the new one, so a message that is already
            // posted cannot be moved to a later date.
            String post_date = systemMessage.getPostDate();
            Date p_post_date = null, systemdate = null;
            try {
                p_post_date = DateHelper.toDate(post_date);
            } catch (ParseException px) {
                throw new SystemMessageException("ParseException while getting todays post_date: ", px);
            }
            try {
                systemdate = DateHelper.toDate(DateHelper.getNow());
            } catch (ParseException px) {
                throw new SystemMessageException("ParseException while getting todays date: ", px);
            }
            if (p_post_date.before(systemdate)) {
                throw new SystemMessageException("Not allowed to change a message which has already been posted. ");
            }
            // Only properties present in the object are applied, so missing ones keep their stored
            // values; updateSystemMessage then persists the changes.
            if (message != null) systemMessage.setMessage(message);
            if (subject != null) systemMessage.setSubject(subject);
            if (msg_type != null) systemMessage.setMsgType(msg_type);
            if (priority != null) systemMessage.setPriority(priority);
            if (expireDate != null) systemMessage.setExpireDate(expireDate);
            if (postDate != null) systemMessage.setPostDate(postDate);
            systemMessage.updateSystemMessage();
        }
    }

    //Removes a system message unless it has already been posted
    private void remove(Element element, String status) throws CreateException, NamingException, RemoveException, SystemMessageException {
        // Remove reads only the id child; any properties sent with the object are ignored.
        InitialContext initialContext = new InitialContext();
        String messageId = null;
        messageId = element.element("id").getText();
        cat.debug("Have found the following values for the system message object messageId:" + messageId);

        // Removes the stored message

        SystemMessagePK p = new SystemMessagePK(Integer.parseInt(messageId), ConnectionFactory.getConfigKey());
        SystemMessageLocal systemMessageLocal = (SystemMessageLocal) initialContext.lookup(SystemMessageEJB.JNDI_APP_NAME);
        // The message number comes from the key, and the message it loads supplies the post date
        // that decides whether deletion is allowed.
        systemMessageLocal.findByPrimaryKey(p.getMessageNo());
        String post_date = systemMessageLocal.getPostDate();
        Date p_post_date = null, systemdate = null;
        try {
            p_post_date = DateHelper.toDate(post_date);
        } catch (ParseException px) {
            throw new SystemMessageException("ParseException while getting todays post_date: ", px);
        }
        try {
            systemdate = DateHelper.toDate(DateHelper.getNow());
        } catch (ParseException px) {
            throw new SystemMessageException("ParseException while getting todays date: ", px);
        }
        // Same rule as modify: a message whose stored post date is before now is kept, and the
        // exception reaches execute as a status 2 response.
        if (p_post_date.before(systemdate)) {
            throw new SystemMessageException("Not allowed to change a message which has already been posted. ");
        }
        log.debug("Post date not expired, allowed to remove message");
        systemMessageLocal.deleteSystemMessage();
    }

}
