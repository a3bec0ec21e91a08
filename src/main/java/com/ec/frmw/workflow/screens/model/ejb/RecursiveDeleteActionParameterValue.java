/*
 * Deletes the action_parameter_value rows of each object in the user event document whose status
 * is "remove", keyed by that object's CONTROL_POINT_LINK_NO property. execute walks those elements
 * in document order and calls runQuery once per element on the connection it was given. The
 * response is set to status 0 and "OK" before any delete runs. The first failure throws and stops
 * the loop, and rows already deleted are not undone here.
 */
package com.ec.frmw.workflow.screens.model.ejb;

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

public class RecursiveDeleteActionParameterValue extends AbstractBusinessAction implements SchedulerConstants {

   /**
    * The single placeholder is bound to the link number by runQuery.
    */
   private static String Q_DELETE_VALUES_APV = "DELETE action_parameter_value WHERE control_point_link_no =?";

   /**
     * Deletes the action parameter values of every control point link
     * marked for removal in the user event document.
     * @param conn DB connection
     * @return UserEventResponse instance
     */
    public Object execute(Connection conn)
                throws BusinessActionExecuteException {

            Document data = userEvent.getDocument();

            log.debug("DOCUMENT:" + data.asXML());

            UserEventResponse res = new UserEventResponse();
            res.setStatusCode(0);
            res.setText("OK");


           // DELETING ALL ACTION PARAMETER VALUES ASSOCIATED WITH EACH REMOVED CONTROL POINT LINK
        Iterator it = data.selectNodes("/data/object[@status='remove']").iterator();
        while(it.hasNext()) {
            Element el = (Element)it.next();
            Element linkNoEl = (Element)el.selectSingleNode("property[@name='CONTROL_POINT_LINK_NO']");
            // A missing property leaves linkNoEl null, and a non-numeric datavalue throws
            // NumberFormatException. Neither is caught, so either one ends execute before later
            // objects are handled.
            int ctrlPointLinkNo = Integer.parseInt(linkNoEl.attributeValue("datavalue"));
            log.debug("ABOUT TO DELETE  Control Point Link No :"+ ctrlPointLinkNo);

            runQuery(conn, Q_DELETE_VALUES_APV, ctrlPointLinkNo);
        }

        return res;
    }

    /**
     * Prepares a new statement for each call, so each delete is sent on its own.
     */
    private void runQuery(Connection conn, String query, int ctrlPointLinkNo)
    throws BusinessActionExecuteException {

      PreparedStatement ps = null;
      try {
           log.debug("RUNNING QUERY : " + query + ":: WITH VALUE : " + ctrlPointLinkNo);
            ps = conn.prepareStatement(query);

            ps.setInt(1, ctrlPointLinkNo);

            ps.execute();

            ps.close();


        } catch(SQLException e) {
            log.debug("Could not remove parameters: " + ctrlPointLinkNo + ":: Because " +e.getMessage());
            // The link number goes into the message so the caller can tell which object failed.
            throw new BusinessActionExecuteException("Could not remove parameters: " + ctrlPointLinkNo + ":: Because " +e.getMessage());

        } finally {
            ConnectionFactory.cleanUp(ps, null);
        }
    }

}
