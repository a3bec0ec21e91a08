/*
 * Calls the stored procedure EcDp_Objects_Split.VALIDATESHARE for the navigated object when the
 * event carries at least one data object. init gathers the inputs: owner id and fluid type come
 * from the event's RetrieveArgs.nav parameters, while class name and daytime come from the
 * document. execute passes them to the procedure. An SQLException from the call becomes a status 2
 * response carrying its message; success, or an event without objects, gives status 0. The public
 * setters can replace the values gathered by init before execute runs.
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
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public class ValidateShareBusinessAction extends AbstractBusinessAction {

    private UserEvent ue;
    private Document eventDoc;
    /**
     * These four fields are filled in init and become the procedure's parameters in the order
     * ownerId, daytime, className, phase.
     */
    private String ownerId;
    private String className;
    private String daytime;
    private String phase;

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        // Only the presence of at least one object decides whether the call happens; the object
        // contents are not sent.
        List objects = eventDoc.selectNodes("/data/object");
        boolean doIt = false;
        if (objects != null && objects.size() > 0) {
            doIt = true;
        }
        if (cat.isDebugEnabled()) {
            cat.debug("ownerId=" + ownerId + ", daytime: " + daytime + ", className: " + className + ", phase: " + phase);
        }
        UserEventResponse response = new UserEventResponse();
        if (doIt) {
            // The second parameter goes through to_date with the pattern YYYY-MM-DD"T"HH24:MI:SS,
            // so daytime must be in that T-separated form; a value in another form makes the call
            // fail and ends in the catch below.
            String sql = "call EcDp_Objects_Split.VALIDATESHARE(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') , ? ,?)";
            CallableStatement cstmt = null;
            ResultSet rs = null;
            try {
                cstmt = conn.prepareCall(sql);
                cstmt.setString(1, ownerId);
                cstmt.setString(2, daytime);
                cstmt.setString(3, className);
                cstmt.setString(4, phase);
                if (cat.isDebugEnabled()) {
                    cat.debug("execute sql: " + sql);
                }
                // No result is read: success means the call raised no exception, so the procedure
                // reports a failed validation by raising an error.
                cstmt.execute();
                cstmt.close();
                response.setStatusCode(0);
            } catch (SQLException e) {
                cat.warn("Validation failed: ", e);
                String msg = e.getMessage();
                // Line breaks in the database message are replaced by spaces so the response text
                // stays on one line.
                msg = msg.replace('\n', ' ');
                msg = msg.replace('\r', ' ');
                response.setStatusCode(2);
                response.setText(msg);
            } finally {
                ConnectionFactory.cleanUp(cstmt, rs);
            }
        } else {
            cat.info("do not perform validate on this since it got no rows");
            response.setStatusCode(0);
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
        this.ue = userEvent;
        // eventDoc must be assigned before the two document getters below run, since both read it.
        this.eventDoc = userEvent.getDocument();
        this.ownerId = this.ue.getParameter("RetrieveArgs.nav.NAV_OBJECT_ID");
        this.className = getClassNameFromDoc();
        this.daytime = getDaytimeFromDoc();
        this.phase = this.ue.getParameter("RetrieveArgs.nav.FLUID_TYPE");
    }

    private String getDaytimeFromDoc() {
        String date = "";
        // The first datadaytime attribute anywhere in the document wins, whichever element carries
        // it.
        Node daytime = eventDoc.selectSingleNode("//@datadaytime");
        if (daytime != null) {
            date = daytime.getText();
        }
        //Falls back to the DAYTIME property when no datadaytime is given
        if ("".equals(date)) {
            cat.debug("daytime null");
            // The fallback reads DAYTIME from the first matching object; if neither source is
            // found, the method returns an empty string, not null.
            daytime = eventDoc.selectSingleNode("/data/object/property[@name='DAYTIME']/@datavalue");
            if (daytime != null) {
                date = daytime.getText();
            }
            cat.debug("date: " + date);
        }

        return date;
    }

    private String getClassNameFromDoc() {
        String name = null;
        // Returns null when the document has no class element with a name attribute, and that null
        // is then passed as the third procedure parameter.
        Node className = eventDoc.selectSingleNode("/data/class/@name");
        if (className != null) {
            name = className.getText();
        }
        return name;
    }

    public Document getEventDoc() {
        return eventDoc;
    }

    /**
     * Replacing the document after init changes what execute inspects, but not the className and
     * daytime already derived from the old one.
     */
    public void setEventDoc(Document eventDoc) {
        this.eventDoc = eventDoc;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getDaytime() {
        return daytime;
    }

    public void setDaytime(String daytime) {
        this.daytime = daytime;
    }

}
