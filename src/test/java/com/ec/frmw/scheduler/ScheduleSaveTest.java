/*
 * Drives the schedule screen's save, saveJob, saveCron and saveRunAs actions with event documents
 * built by data and o. It then checks the schedule table and the Quartz tables kept in step with
 * it. Every schedule here sits in functional area T8, which is also its trigger group, so the cron
 * and trigger lookups use that group. ScheduleRunTest reuses SCREEN, data and o.
 */
package com.ec.frmw.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.util.security.loginmodule.ECDatabaseServerLoginModule;
import com.ec.eccore.util.session.ECSessionContext;

import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;

public class ScheduleSaveTest extends EcTestCase {

    static final String SCREEN = "src/test/resources/scheduler/schedule.xml";

    /** An event document of SCHEDULE objects: each is STATUS NAME then property=value[*], * marking a change. */
    static String data(String[]... objects) throws Exception {
        StringBuilder xml = new StringBuilder("<data>");
        for (String[] o : objects) {
            // A create object gets an empty id, and other objects are keyed as NAME$T8, e.g.
            // "S8A$T8". NAME and FUNCTIONAL_AREA_ID are always sent unchanged.
            xml.append("<object name='SCHEDULE' status='").append(o[0]).append("'><id>")
                    .append(o[0].equals("create") ? "" : o[1] + "$T8").append("</id>")
                    .append("<property name='NAME' datavalue='").append(o[1]).append("' status='unchanged'/>")
                    .append("<property name='FUNCTIONAL_AREA_ID' datavalue='T8' status='unchanged'/>");
            for (int i = 2; i < o.length; i++) {
                // On create every property counts as changed; on modify only those ending in * do.
                boolean changed = o[i].endsWith("*") || o[0].equals("create");
                // Removes every '*', not only a trailing one.
                String p = o[i].replace("*", "");
                // Splits at the first '='. "ENABLED=Y*" becomes name ENABLED, value Y, status
                // modify, and "CRON_EXPRESSION=" sends an empty value. A part with no '=' makes
                // indexOf return -1 and substring throw.
                xml.append("<property name='").append(p.substring(0, p.indexOf('='))).append("' datavalue='")
                        .append(p.substring(p.indexOf('=') + 1)).append("' status='")
                        .append(changed ? "modify" : "unchanged").append("'/>");
            }
            xml.append("</object>");
        }
        return file(xml.append("</data>").toString());
    }

    /**
     * Varargs shorthand so each object row reads as o(status, name, props...).
     */
    static String[] o(String... parts) {
        return parts;
    }

    /**
     * Returns the text result of the query for the named trigger's cron expression in group T8.
     */
    static String cron(String name) throws Exception {
        return query("SELECT cron_expression FROM qrtz_cron_triggers WHERE trigger_name = '" + name
                + "' AND trigger_group = 'T8'");
    }

    @Test
    public void saveScheduleCreatesRefusesEnableAndRemoves() throws Exception {
        // S8A is a disabled daily schedule and S8B a stateful one-time schedule.
        String out = run("action", SCREEN, "save", data(
                o("create", "S8A", "SCHEDULE_TYPE=DAILY", "START_DATE=2030-01-01T00:00:00", "ENABLED=N"),
                o("create", "S8B", "SCHEDULE_TYPE=ONCE", "START_DATE=2030-01-01T00:00:00", "STATEFUL_IND=Y")));
        assertTrue(out, out.contains("committed"));
        // The daily schedule, given no time fields, gets the noon expression, and the one-time
        // schedule gets a SIMPLE trigger.
        assertEquals("0 0 12 * * ?", cron("S8A"));
        assertEquals("SIMPLE", query("SELECT trigger_type FROM qrtz_triggers WHERE trigger_name = 'S8B'"));
        // Unset fields are stored as log level INFO, run-as user ECADMIN and ignore_misfire N.
        assertEquals("INFO ECADMIN N", query("SELECT log_level || ' ' || run_as_user || ' ' || ignore_misfire"
                + " FROM schedule WHERE name = 'S8A'"));

        String enable = data(o("modify", "S8A", "SCHEDULE_TYPE=DAILY", "START_DATE=2030-01-01T00:00:00",
                "ENABLED=Y*", "PIN_TO="));
        // Enabling fails while S8A has no action instance, whether or not STATEFUL_IND changes
        // with it.
        out = run("action", SCREEN, "save", data(o("modify", "S8A", "SCHEDULE_TYPE=DAILY",
                "START_DATE=2030-01-01T00:00:00", "ENABLED=Y*", "PIN_TO=", "STATEFUL_IND=Y*")));
        assertTrue(out, out.contains("status 2: No Business Actions Defined"));
        out = run("action", SCREEN, "save", enable);
        assertTrue(out, out.contains("status 2: No Business Actions Defined"));
        assertEquals("N", query("SELECT enabled FROM schedule WHERE name = 'S8A'"));

        // Linking one action instance lets the same enable request commit.
        sql("INSERT INTO action VALUES (881, 'Delete', 'com.ec.frmw.co.screens.model.ejb.scheduler.RecursiveDeleteActionInstance')",
                "INSERT INTO action_instance SELECT 881, schedule_no, 881, 1 FROM schedule WHERE name = 'S8A'");
        out = run("action", SCREEN, "save", enable);
        assertTrue(out, out.contains("committed"));
        assertEquals("Y", query("SELECT enabled FROM schedule WHERE name = 'S8A'"));

        // WEEKLY rewrites the cron to Monday noon. Removing S8B in the same save deletes both its
        // schedule row and its Quartz trigger.
        out = run("action", SCREEN, "save", data(o("modify", "S8A", "SCHEDULE_TYPE=WEEKLY*",
                "START_DATE=2030-01-01T00:00:00", "ENABLED=Y"), o("remove", "S8B")));
        assertTrue(out, out.contains("committed"));
        assertEquals("0 0 12 ? * MON", cron("S8A"));
        assertEquals("0", query("SELECT count(*) FROM schedule WHERE name = 'S8B'"));
        assertEquals("0", query("SELECT count(*) FROM qrtz_triggers WHERE trigger_name = 'S8B'"));
    }

    @Test
    public void saveJobScheduleStoresTheType() throws Exception {
        // Three job schedules are created without an ENABLED property.
        run("action", SCREEN, "saveJob", data(
                o("create", "J8A", "SCHEDULE_TYPE=WEEKLY", "START_DATE=2030-01-01T00:00:00"),
                o("create", "J8B", "SCHEDULE_TYPE=YEARLY", "START_DATE=2030-01-01T00:00:00"),
                o("create", "J8C", "SCHEDULE_TYPE=ONCE", "START_DATE=2030-01-01T00:00:00")));
        assertEquals("0 0 12 1 1 ?", cron("J8B"));
        // Changing only STATEFUL_IND leaves J8C with its one trigger.
        String out = run("action", SCREEN, "saveJob", data(o("modify", "J8C", "SCHEDULE_TYPE=ONCE",
                "START_DATE=2030-01-01T00:00:00", "ENABLED=N", "STATEFUL_IND=Y*")));
        assertTrue(out, out.contains("committed"));
        assertEquals("1", query("SELECT count(*) FROM qrtz_triggers WHERE trigger_name = 'J8C'"));
        out = run("action", SCREEN, "saveJob", data(o("modify", "J8A", "SCHEDULE_TYPE=MONTHLY*",
                "START_DATE=2030-02-01T00:00:00*", "ENABLED=N")));
        assertTrue(out, out.contains("committed"));
        assertEquals("0 0 12 1 * ?", cron("J8A"));
        assertEquals("MONTHLY", query("SELECT schedule_type FROM schedule WHERE name = 'J8A'"));
        // start_time holds epoch milliseconds. Timestamp.valueOf reads the date in the JVM's
        // default time zone.
        assertEquals(String.valueOf(java.sql.Timestamp.valueOf("2030-02-01 00:00:00").getTime()),
                query("SELECT start_time FROM qrtz_triggers WHERE trigger_name = 'J8A'"));
    }

    @Test
    public void cronExpressionsFromFrequencyFields() throws Exception {
        // Each row is the type, the frequency fields sent to saveCron, and the expected cron
        // expression last.
        String[][] cases = {
            {"SUB_DAILY", "SUB_DAILY_OP1=Y", "EVERY_MINUTE=15", "SUB_DAILY_OP2=N", "EVERY_HOUR=", "0 0/15 * ? * *"},
            {"DAILY", "DAILY_OP1=Y", "EVERY_DAY=2", "DAILY_OP2=N", "MIN=30", "HOUR=6", "0 30 6 1/2 * ?"},
            {"WEEKLY", "EVERY_WEEK=?", "MONDAY=Y", "FRIDAY=Y", "TUESDAY=N", "WEDNESDAY=N", "THURSDAY=N",
                "SATURDAY=N", "SUNDAY=N", "MIN=0", "HOUR=8", "0 0 8 ? * MON,FRI *"},
            {"MONTHLY", "MONTHLY_OP1=N", "DAY_RECURRING=LAST", "WEEK_DAY=FRIDAY", "EVERY_MONTH_OP2=1", "MIN=5",
                "HOUR=23", "0 5 23 ? 1/1 6L *"},
            {"YEARLY", "YEARLY_OP1=Y", "DAY=24", "MONTH_RECURRING=DECEMBER", "MIN=0", "HOUR=18", "0 0 18 24 12 ? *"},
        };
        Scheduler scheduler = SchedulerRepository.getInstance().lookup(ECSessionContext.getSystemName());
        for (String[] c : cases) {
            String name = "C8" + c[0];
            run("action", SCREEN, "save", data(o("create", name, "SCHEDULE_TYPE=" + c[0],
                    "START_DATE=2030-01-01T00:00:00")));
            // Pausing first lets the check below show that the paused state survives the cron
            // rewrite.
            scheduler.pauseTrigger(name, "T8");
            // props is the row minus its type and expected value, plus modify, the name and an
            // empty CRON_EXPRESSION. The 6-entry SUB_DAILY row gives 7 slots: c[1..4] go to
            // props[2..5] and CRON_EXPRESSION= to props[6].
            String[] props = new String[c.length + 1];
            props[0] = "modify";
            props[1] = name;
            System.arraycopy(c, 1, props, 2, c.length - 2);
            props[c.length] = "CRON_EXPRESSION=";
            String out = run("action", SCREEN, "saveCron", data(props));
            assertTrue(out, out.contains("committed"));
            // The type is the failure message, so a mismatch names its case.
            assertEquals(c[0], c[c.length - 1], cron(name));
            assertEquals(Trigger.STATE_PAUSED, scheduler.getTriggerState(name, "T8"));
        }
        // A FIFTH weekday of the month is refused with a cron parse error.
        String out = run("action", SCREEN, "saveCron", data(o("modify", "C8MONTHLY", "MONTHLY_OP1=N",
                "DAY_RECURRING=FIFTH", "WEEK_DAY=MONDAY", "EVERY_MONTH_OP2=1", "MIN=0", "HOUR=1", "CRON_EXPRESSION=")));
        assertTrue(out, out.contains("status 2: Couldn't parse cron syntax"));
        // EVERY_DAY=? drops the day step, leaving every day at 07:00.
        run("action", SCREEN, "saveCron", data(o("modify", "C8DAILY", "DAILY_OP1=Y", "EVERY_DAY=?", "DAILY_OP2=N",
                "MIN=0", "HOUR=7", "CRON_EXPRESSION=")));
        assertEquals("0 0 7 * * ?", cron("C8DAILY"));
        // A one-time schedule accepts saveCron carrying only an empty CRON_EXPRESSION.
        run("action", SCREEN, "save", data(o("create", "C8ONCE", "SCHEDULE_TYPE=ONCE", "START_DATE=2030-01-01T00:00:00")));
        out = run("action", SCREEN, "saveCron", data(o("modify", "C8ONCE", "CRON_EXPRESSION=")));
        assertTrue(out, out.contains("committed"));
    }

    @Test
    public void saveRunAsChecksThePassword() throws Exception {
        run("action", SCREEN, "save", data(o("create", "R8A", "SCHEDULE_TYPE=DAILY", "START_DATE=2030-01-01T00:00:00")));
        // The password is stored encrypted by the login module's own method for RUNAS8.
        sql("INSERT INTO t_basis_user (user_id, password_login) VALUES ('RUNAS8', '"
                + ECDatabaseServerLoginModule.encryptPassword("RUNAS8", "pw8") + "')");
        // A wrong password is refused; the right one commits and sets run_as_user.
        String out = run("action", SCREEN, "saveRunAs", data(o("modify", "R8A", "USERNAME=RUNAS8*", "USER_PASSWORD=bad*")));
        assertTrue(out, out.contains("status 2: Username or password incorrect"));
        out = run("action", SCREEN, "saveRunAs", data(o("modify", "R8A", "USERNAME=RUNAS8*", "USER_PASSWORD=pw8*")));
        assertTrue(out, out.contains("committed"));
        assertEquals("RUNAS8", query("SELECT run_as_user FROM schedule WHERE name = 'R8A'"));
    }
}
