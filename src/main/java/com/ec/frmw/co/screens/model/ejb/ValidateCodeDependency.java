/*
 * Blocks inserting or deleting codes whose code type is a system code or is not known at all.
 * execute checks each create and remove object in the event document with validateInsertDelete.
 * That method looks up IS_SYSTEM_CODE in tv_ec_codes for the object's CODE_TYPE1 value. The first
 * object that fails stops the loop and gives status 2 with a fixed message; modify and other
 * statuses are not checked.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class ValidateCodeDependency extends AbstractBusinessAction {

    /**
     * Stored by init through setUserEvent and returned by getUserEvent, which overrides the base
     * class getter.
     */
    private UserEvent ue;

    private Document eventDoc;

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        String status;
        boolean ok;
        // Status starts at 0 and changes only on a failed check, so an event with no create or
        // remove objects passes.
        response.setStatusCode(0);
        XPath objectPath = DocumentHelper.createXPath("/data/object");
        List objects = objectPath.selectNodes(this.eventDoc);
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            Element objectElement = (Element) it.next();
            status = objectElement.attributeValue("status");
            if ("create".equals(status)) {
                ok = validateInsertDelete(objectElement, conn);
                if (!ok) {
                    response.setStatusCode(2);
                    break;
                }
            } else if ("remove".equals(status)) {
                ok = validateInsertDelete(objectElement, conn);
                if (!ok) {
                    response.setStatusCode(2);
                    break;
                }
            }
        }

        // The message is added once for status 2, whichever object failed.
        if (response.getStatusCode() == 2) {
            response.setText("You are not allowed to insert new codes or delete existing codes on this this code type. It is a system code");
        }
        return response;
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);
        if (cat.isDebugEnabled()) {
            try {
                cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document", e);
            }
        }
        setUserEvent(userEvent);
        // execute reads eventDoc, so init must run first.
        this.eventDoc = userEvent.getDocument();

    }

    /**
     * Checks that the object's code type exists and is not a system code.
     *
     * @param objectElement
     * @throws BusinessActionExecuteException
     */
    private boolean validateInsertDelete(Element objectElement, Connection conn) throws BusinessActionExecuteException {

        // ok becomes true only when a row exists and its flag is not Y, so an unknown code type is
        // rejected as well as a system one; for example, flag N gives true, while flag Y or no row
        // gives false.
        boolean ok = false;
        String codeType = objectElement.selectSingleNode("property[@name='CODE_TYPE1']/@datavalue").getStringValue();
        cat.debug("codeType: " + codeType);

        String sql = "select IS_SYSTEM_CODE from tv_ec_codes where CODE_TYPE = ?";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, codeType);
            rs = pstmt.executeQuery();
            // Only the first returned row is read.
            if (rs.next()) {
                String systemCode = rs.getString(1);
                cat.debug("systemCode: " + systemCode);
                if (!"Y".equals(systemCode)) {
                    ok = true;
                }
            }
        } catch (SQLException e) {
            // SQL failures propagate as BusinessActionExecuteException, and the finally block
            // still releases the statement and result set.
            throw new BusinessActionExecuteException(e.getMessage(), e);
        } finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        }

        return ok;
    }

    @Override
    public UserEvent getUserEvent() {
        return this.ue;
    }

    public void setUserEvent(UserEvent ue) {
        this.ue = ue;
    }
}
