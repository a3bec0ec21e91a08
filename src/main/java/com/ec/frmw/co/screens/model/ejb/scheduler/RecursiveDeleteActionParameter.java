/*
 * Deletes the action_instance_macro and action_instance_value rows tied to the ACTION_PARAMETER_NO
 * of each object that the incoming event marks with status remove, using the connection given to
 * execute. runQuery runs each single-parameter delete and turns SQL failures into
 * BusinessActionExecuteException.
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

public class RecursiveDeleteActionParameter 
		extends AbstractBusinessAction
		implements SchedulerConstants {
	
	/**
	 * The response is fixed at status 0 and OK before any delete runs and is returned unchanged,
	 * so a failure shows up only as the thrown exception.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		Document data = userEvent.getDocument();
		
		log.debug("DOCUMENT:" + data.asXML() );
		UserEventResponse res = new UserEventResponse();
		res.setStatusCode(0);
		res.setText("OK");
		
		// Only objects with status remove are visited; if none match, no SQL runs and OK is still
		// returned.
		Iterator it = data.selectNodes("/data/object[@status='remove']").iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();

			Element apEl = (Element) el.selectSingleNode("property[@name='ACTION_PARAMETER_NO']");
			// A missing property or a non-numeric datavalue fails here with a runtime exception,
			// before any delete for that object.
			int paramNo = Integer.parseInt(apEl.attributeValue("datavalue"));
			
			log.debug("ABOUT TO DELETE Parameter :" + paramNo);

			// remove the instance macros and values that use this parameter
			runQuery(conn, "DELETE action_instance_macro WHERE action_parameter_no = ?", paramNo);
			runQuery(conn, "DELETE action_instance_value WHERE action_parameter_no = ?", paramNo);
			
		}
	    return res;
	}
	
	
	/**
	 * Binds the number as the only parameter, so each query must hold exactly one placeholder.
	 */
	private void runQuery(Connection conn, String query, int paramNo) throws BusinessActionExecuteException {
		PreparedStatement ps = null;
		try {
			log.debug("RUNNING QUERY : " + query + ":: WITH VALUE : " + paramNo);
			ps = conn.prepareStatement(query);
			ps.setInt(1, paramNo);
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			log.debug("Could not remove Parameter : " + paramNo + ":: Because " + e.getMessage());
			throw new BusinessActionExecuteException(
					"Could not remove Parameter: " + paramNo + ":: Because " + e.getMessage(),e);
		} finally {
			ConnectionFactory.cleanUp(ps, null);
		}
	}
	
	
}
