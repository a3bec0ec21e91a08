/*
 * Reads the sql arg from the screen arg XML, resolved against the user event, and executes it once
 * on the caller's connection without committing, so the statement belongs to the caller's
 * transaction.
 */
package com.ec.eccommon.genericmodel.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs the SQL statement or procedure call that the action's {@code <arg name="sql">} gives, on the
 * action's connection. A database error becomes status 2 with its message.
 */
public class GenericRunSqlAction extends AbstractBusinessAction {

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        String sql = new BusinessActionConfig(screenArgXML).resolveArgs(userEvent).get("sql");
        if (sql == null || sql.trim().isEmpty()) {
            // A missing or blank arg is a configuration error, so it is raised as an exception
            // instead of being reported as status 2.
            throw new BusinessActionExecuteException("No sql argument given");
        }
        PreparedStatement stmt = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("execute sql: " + sql);
            }
            String text = sql.trim().toLowerCase();
            // The text is trimmed and lower-cased only for this test. For example, "{call p(1)}"
            // or "CALL p(1)" goes to prepareCall, and "update t set a = 1" goes to
            // prepareStatement.
            stmt = text.startsWith("{") || text.startsWith("call") ? conn.prepareCall(sql) : conn.prepareStatement(sql);
            stmt.execute();
            response.setStatusCode(0);
        } catch (SQLException e) {
            log.warn("Statement failed ", e);
            response.setStatusCode(2);
            response.setText(e.getMessage().replace('\n', ' ').replace('\r', ' '));
        } finally {
            // Only the statement is handed over for closing, on success and on error alike; the
            // connection stays with the caller.
            ConnectionFactory.cleanUp(stmt, null);
        }
        return response;
    }
}
