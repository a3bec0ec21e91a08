/*
 * Deletes the database rows tied to each action instance that the event document marks for
 * removal. Every object with status 'remove' has its ACTION_INSTANCE_NO read, and that number is
 * bound into three delete statements run on the caller's connection, one prepared statement each.
 * The response starts as status 0 "OK". Any SQL failure is rethrown as
 * BusinessActionExecuteException, which stops the loop part way through the objects.
 */
package com.ec.frmw.co.screens.model.ejb.scheduler;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.quartz.SchedulerConstants;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Deletes the history, macro and value rows of removed action instances.
 */
public class RecursiveDeleteActionInstance extends AbstractBusinessAction implements SchedulerConstants {
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        Document data = userEvent.getDocument();
        log.debug("DOCUMENT:" + data.asXML());
        
        UserEventResponse res = new UserEventResponse();

        res.setStatusCode(0);
        res.setText("OK");
        
        //Do Deletes
        for (Iterator it=data.selectNodes("/data/object[@status='remove']").iterator(); it.hasNext();) {
            Element el = (Element)it.next();
            Element aidEl = (Element)el.selectSingleNode("property[@name='ACTION_INSTANCE_NO']");
            // A missing ACTION_INSTANCE_NO property or a non-numeric datavalue ends the call with
            // an unchecked exception, not a BusinessActionExecuteException.
            int actionInstanceNo = Integer.parseInt(aidEl.attributeValue("datavalue"));
            
            log.debug("ABOUT TO DELETE ACTION INSTANCE :"+ actionInstanceNo);

            // The same number drives all three deletes in this order. A number with no matching
            // rows simply deletes nothing.
            runQuery(conn,"DELETE action_instance_history WHERE action_instance_no = ?",actionInstanceNo);
            runQuery(conn,"DELETE action_instance_macro WHERE action_instance_no = ?",actionInstanceNo);
            runQuery(conn,"DELETE action_instance_value WHERE action_instance_no = ?",actionInstanceNo);
        }
        // Only success reaches this line, so the response is always status 0 with text "OK".
        return res;
    }

    /**
     * Runs a delete statement bound to the given action instance number.
     */
    private void runQuery(Connection conn,String query, int actionInstanceNo) throws BusinessActionExecuteException {
        PreparedStatement ps = null;
        try {
            log.debug("RUNNING QUERY : " + query  +":: WITH VALUE : " + actionInstanceNo);
            
            ps =  conn.prepareStatement(query);
            ps.setInt(1,actionInstanceNo);
            ps.execute();
            ps.close();
        } catch (SQLException e) {
            log.debug("Could not remove actionInstance: " + actionInstanceNo + ":: Because " + e.getMessage());
            throw new BusinessActionExecuteException("Could not remove actionInstance: " + actionInstanceNo + ":: Because " + e.getMessage(),e);
        } finally {
            // Runs on both the normal and the failing path, so the statement is still passed to
            // cleanUp when execute or setInt throws.
            ConnectionFactory.cleanUp(ps, null);
        }
    }
}
