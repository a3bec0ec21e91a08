/*
 * Runs the SQL configured for the generic run-sql action through its superclass, then, if that
 * succeeded, checks the t_temptext table for GENCODEERROR rows. The first such row, in line_number
 * order, becomes an error response with status 2.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccommon.genericmodel.model.ejb.GenericRunSqlAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

public class GenerateViewsAction extends GenericRunSqlAction {
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		
		// execute sql
		if(response.getStatusCode() == 0) {
			response = (UserEventResponse) super.execute(conn);
		}
		
		// check for error
		if(response.getStatusCode() == 0) {
			try {
				String errorMsg = checkForErrors(conn);
				if(errorMsg != null) {
					response.setStatusCode(2);
					response.setText(errorMsg);
				}
			}
			catch(SQLException e) {
				log.warn("Statement failed ", e);
				String msg = e.getMessage();
				// Line breaks in the database message are turned into spaces before it becomes the
				// response text.
				msg = msg.replace('\n', ' ');
				msg = msg.replace('\r', ' ');
				response.setStatusCode(2);
				response.setText(msg);
			}
			catch (NamingException ne) {
				log.fatal("Failed to get connection ", ne);
				response.setStatusCode(2);
				
				// A connection lookup failure is not reported as a response but thrown to the
				// caller.
				throw new BusinessActionExecuteException("Failed to get connection ", ne);
			}
		}
		
		return response;
	}
	
	private String checkForErrors(Connection conn) throws SQLException, NamingException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String msg = null;		
		if(log.isDebugEnabled())
			log.debug("selecting from t_temptext");
		
		try {
			// The passed connection is replaced by a new one from ConnectionFactory, which cleanUp
			// then closes in the finally block.
			conn = ConnectionFactory.getConnection();

			pstmt = conn.prepareStatement("select TEXT from t_temptext where id = 'GENCODEERROR' order by line_number");
			rs = pstmt.executeQuery();

			// Only the first error row is read and added to the message.
			if (rs.next()) {
				String text = rs.getString("TEXT");
				if(log.isDebugEnabled())
					log.debug("First error message in t_temptext:" + text);
				msg = "Building the view(s) failed!!\n Invalid view(s) in DB!\n\n" + text;		}
		}finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		
		return msg;
	}
}
