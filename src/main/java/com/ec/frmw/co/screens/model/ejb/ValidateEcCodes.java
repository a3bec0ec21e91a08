/*
 * Rejects inserting or deleting codes of a system code type. execute walks each /data/object
 * element of the event document. For create objects, validateInsert checks the IS_SYSTEM_CODE flag
 * stored in tv_ec_codes for their CODE_TYPE. Remove objects must pass validateDelete, which reads
 * the document's own IS_SYSTEM_CODE property, and then the same database check. The first failing
 * object stops the loop and sets status 2 with a fixed message; modify and other statuses pass
 * unchecked.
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

public class ValidateEcCodes extends AbstractBusinessAction {

    /**
     * Set through setUserEvent in init and returned by the overridden getUserEvent.
     */
    private UserEvent ue;
    private Document eventDoc;

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        String status;
        boolean ok;
        // Status starts at 0, so documents without create or remove objects pass.
        response.setStatusCode(0);
        XPath objectPath = DocumentHelper.createXPath("/data/object");
        List objects = objectPath.selectNodes(this.eventDoc);
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            Element objectElement = (Element) it.next();
            status = objectElement.attributeValue("status");
            if ("create".equals(status)) {
                ok = validateInsert(objectElement, conn);
                if (!ok) {
                    response.setStatusCode(2);
                    break;
                }
            } else if ("remove".equals(status)) {
                // The && short-circuits: when the document marks the code as Y, the database query
                // is skipped and the removal fails at once; otherwise the stored flag for the code
                // type decides.
                ok = validateDelete(objectElement) && validateInsert(objectElement, conn);
                if (!ok) {
                    response.setStatusCode(2);
                    break;
                }
            }
        }

        // The same fixed text is used whichever check failed.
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
        // execute reads eventDoc, so init must run before it.
        this.eventDoc = userEvent.getDocument();
    }

    /**
     * Checks that the object's code type is not a system code; unknown code types are allowed.
     *
     * @param objectElement
     * @throws BusinessActionExecuteException
     */
    private boolean validateInsert(Element objectElement, Connection conn) throws BusinessActionExecuteException {

        // ok becomes true either when the row's flag is not Y or when no row exists, so only a
        // stored Y blocks: flag N or null gives true, flag Y gives false, and an unknown code type
        // gives true.
        boolean ok = false;
        String codeType = objectElement.selectSingleNode("property[@name='CODE_TYPE']/@datavalue").getStringValue();
        cat.debug("codeType: " + codeType);

        String sql = "select IS_SYSTEM_CODE from tv_ec_codes where CODE_TYPE = ?";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, codeType);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                String systemCode = rs.getString(1);
                cat.debug("systemCode: " + systemCode);
                if (!"Y".equals(systemCode)) {
                    ok = true;
                }
            } else {
                ok = true;
            }
        } catch (SQLException e) {
            // SQL errors are wrapped and rethrown, which ends execute without a response.
            throw new BusinessActionExecuteException(e.getMessage(), e);
        } finally {
            // Runs on both success and failure, releasing the statement and result set.
            ConnectionFactory.cleanUp(pstmt, rs);
        }
        return ok;
    }

    private boolean validateDelete(Element objectElement) {

        // Decides from the document alone: any value other than Y, including an empty one, allows
        // the delete.
        boolean ok = false;
        String systemCode = objectElement.selectSingleNode("property[@name='IS_SYSTEM_CODE']/@datavalue").getStringValue();
        cat.debug("systemCode: " + systemCode);

        if (!"Y".equals(systemCode)) {
            ok = true;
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
