/*
 * Checks that saving job actions on the ECIS job screen writes one configuration row per parameter
 * of the action class. It refuses a repeated action number and deletes an action's rows on remove.
 * Results are read as one flattened string from action_job_config.
 */
package com.ec.frmw.co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;

import org.junit.Test;

public class ECISJobBusinessActionTest extends EcTestCase {

    /**
     * The object id is the job id and the action number joined by a colon.
     */
    private static String object(String status, String no, String actionClass) {
        return "<object name=\"ECIS_JOB_ACTION\" status=\"" + status + "\"><id>ECIS1:" + no + "</id>"
                + "<property name=\"JOB_ID\" datavalue=\"ECIS1\"/><property name=\"JOB_ACTION_NO\" datavalue=\"" + no + "\"/>"
                + "<property name=\"JOB_ACTION_REF\" datavalue=\"" + actionClass + "\"/></object>";
    }

    /**
     * Flattens every config row of job ECIS1 into "number name=value" items, ordered by
     * job_config_no and joined by commas, so one string compare checks all rows at once.
     */
    private static final String ROWS = "SELECT LISTAGG(job_action_no || ' ' || param_name || '=' || param_value, ',')"
            + " WITHIN GROUP (ORDER BY job_config_no) FROM action_job_config WHERE job_id = 'ECIS1'";

    @Test
    public void addsAndRemovesConfigRowsAndRefusesDuplicateNumber() throws Exception {
        // Reader has two parameters, one with a null value; Mailer has none, so its action gets a
        // single row with an empty name and value, shown as "2 =".
        sql("INSERT INTO job_action_parameter VALUES ('test.ecis.Reader', 'DIRECTORY', '/data/in'),"
                + " ('test.ecis.Reader', 'PATTERN', NULL)");
        String screen = file("<screen id=\"/co/ecis_job\"><action name=\"save\">"
                + "<businessaction class=\"com.ec.frmw.co.screens.model.ejb.ECISJobBusinessAction\"/></action></screen>");

        String out = run("action", screen, "save", file("<data>" + object("create", "1", "test.ecis.Reader")
                + object("create", "2", "test.ecis.Mailer") + "</data>"));
        assertEquals(out, 0, exitCode);
        assertEquals("1 DIRECTORY=/data/in,1 PATTERN=,2 =", query(ROWS));

        // Adding number 2 again exits with code 1, and the rows stay as they were.
        out = run("action", screen, "save", file("<data>" + object("create", "2", "test.ecis.Mailer") + "</data>"));
        assertEquals(1, exitCode);
        assertTrue(out, out.contains("status 2: Unable to get job action test.ecis.Mailer. Reason: job_action_no must be unique!"));
        assertEquals("1 DIRECTORY=/data/in,1 PATTERN=,2 =", query(ROWS));

        // Removing action 1 deletes both of its parameter rows.
        out = run("action", screen, "save", file("<data>" + object("remove", "1", "test.ecis.Reader") + "</data>"));
        assertEquals(out, 0, exitCode);
        assertEquals("2 =", query(ROWS));
        // Cleanup, so that other tests see no ECIS1 rows or test parameters.
        sql("DELETE FROM action_job_config WHERE job_id = 'ECIS1'", "DELETE FROM job_action_parameter WHERE job_action_class LIKE 'test.ecis.%'");
    }
}
