/*
 * Takes the event's document and state id in init and, in execute, marks that document with the
 * state id as its functional object and passes it to the DAO's changeObjects on the caller's
 * connection, so the save joins the caller's transaction. init must run before execute, because
 * execute reads the two fields that init sets.
 */
package com.ec.eccommon.genericmodel.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.sql.Connection;

import javax.naming.NamingException;

import org.dom4j.Document;

/**
 * Saves the objects of the event document through the DAO on the action's connection.
 * Subclasses may rewrite {@link #eventDoc} before calling {@link #execute}.
 */
public class GenericDaoBusinessAction extends AbstractBusinessAction {

    protected Document eventDoc;
    protected String stateId;

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);
        eventDoc = userEvent.getDocument();
        stateId = userEvent.getStateID();
    }

    /** Status 0 when saved, 2 with the DAO's message when the save failed. */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        try {
            XMLFormatHelper helper = new XMLFormatHelper(eventDoc);
            helper.addFunctionalObject(stateId);
            DAOUtil.getDAO().changeObjects(helper.getDocument(), conn);
            response.setStatusCode(0);
        } catch (DAOException e) {
            cat.warn("Save failed: " + e.getMessage());
            // A failed save becomes status 2 rather than an exception, so the runner rolls back
            // and prints the text. Line breaks become spaces to keep the text on one line.
            response.setStatusCode(2);
            response.setText(e.getMessage() == null ? null : e.getMessage().replace('\n', ' ').replace('\r', ' '));
        } catch (NamingException e) {
            // A failed JNDI lookup is not a refused save: it propagates as an exception, which the
            // caller treats as a failure too.
            throw new BusinessActionExecuteException("Failed to get DAO", e);
        }
        return response;
    }
}
