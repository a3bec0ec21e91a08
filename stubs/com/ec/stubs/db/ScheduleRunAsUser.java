// Stand-in for the database trigger on SCHEDULE that keeps USERNAME (the run-as user as the
// schedule screens save it) and RUN_AS_USER (the column the scheduler reads and defaults) the same.
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.h2.tools.TriggerAdapter;

public class ScheduleRunAsUser extends TriggerAdapter {

    @Override
    public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
        String user = newRow.getString("USERNAME");
        String runAs = newRow.getString("RUN_AS_USER");
        boolean userChanged = oldRow == null ? user != null : !Objects.equals(user, oldRow.getString("USERNAME"));
        if (userChanged) {
            newRow.updateString("RUN_AS_USER", user);
        } else if (!Objects.equals(user, runAs)) {
            newRow.updateString("USERNAME", runAs);
        }
    }
}
