/*
 * Runs one query per call on a ConnectionFactory connection, reading the job_action_parameter rows
 * of one action class. It wraps each default value in a JobActionParameter keyed by param_name.
 * Naming and SQL failures are logged with their stack trace and rethrown as ECISException.
 */
package com.ec.frmw.is.dc.core.job.impl;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.dc.core.exception.ECISException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Reads the parameters that job action classes declare from {@code job_action_parameter}.
 */
public class JobActionParameterService {

    private static final Logger log = Logger.getLogger(JobActionParameterService.class);

    /** The parameters of the action class by name, in name order; empty when it declares none. */
    public static Map<String, JobActionParameter> getJobActionParameters(String actionClassName) throws ECISException {
        // LinkedHashMap keeps the rows in the ORDER BY param_name order the query returns them.
        Map<String, JobActionParameter> parameters = new LinkedHashMap<String, JobActionParameter>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement("SELECT param_name, default_value FROM job_action_parameter"
                    + " WHERE job_action_class = ? ORDER BY param_name");
            stmt.setString(1, actionClassName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // A repeated param_name replaces the earlier value but keeps the key's first
                // position.
                parameters.put(rs.getString(1), new JobActionParameter(rs.getString(2)));
            }
        } catch (NamingException | SQLException e) {
            log.error("Cannot read the parameters of " + actionClassName, e);
            // Only the cause's message is carried into the ECISException, whose shown constructor
            // takes no cause; the full trace is in the log line above.
            throw new ECISException("Cannot read the parameters of " + actionClassName + ": " + e.getMessage());
        } finally {
            // Also runs after the exception is thrown; null resources are skipped.
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        return parameters;
    }
}
