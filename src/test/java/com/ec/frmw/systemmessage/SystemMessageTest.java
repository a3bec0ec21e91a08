/*
 * These tests cover saving system messages and their roles through the 'save' and 'roles' business
 * actions, reading them back through two model screens, and checking the database rows with query.
 * The @BeforeClass method runs once for the class and builds the three screen definitions. It also
 * inserts two fixed messages that every test shares. Message 9101 has a post date in 2020, so the
 * tests treat it as already posted and refuse changes to it or its roles. Message 9102 has a post
 * date in 2099, so its roles can still be edited. Tests must leave 9101 as inserted, because the
 * date filter and translation tests read it back.
 */
package com.ec.frmw.systemmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** System messages and their roles, saved by the screen actions through FrontController. */
public class SystemMessageTest extends EcTestCase {

    /**
     * The action screen that maps the two action names to their business action classes. Every
     * run("action", ...) call goes through it.
     */
    private static String screen;
    /**
     * The model screen for one message (MESSAGE_NO given), a date-filtered list (FROMDATE/TODATE),
     * a blank row (empty), or all messages when no argument is given.
     */
    private static String messages;
    /**
     * The roles model screen, which lists the roles of the message given as MESSAGE_NO.
     */
    private static String roles;

    @BeforeClass
    public static void screen() throws Exception {
        // The action names 'save' and 'roles' set here are the third argument the tests pass to
        // run.
        screen = file("<screen id='/co/system_messages'>"
                + "<action name='save'><businessaction class='com.ec.frmw.co.screens.model.ejb.SystemMessagesAction'/></action>"
                + "<action name='roles'><businessaction class='com.ec.frmw.co.screens.model.ejb.SystemMessageRoleAction'/>"
                + "</action></screen>");
        // Each arg takes its value from a request parameter, so a test selects it by passing
        // "RetrieveArgs.NAME=value" to run.
        messages = file("<screen id='/co/system_messages'><model class='com.ec.frmw.co.screens.model.web.SystemMessageModel'>"
                + "<arg name='MESSAGE_NO' value='RetrieveArgs.MESSAGE_NO' valuetype='requestParam'/>"
                + "<arg name='empty' value='RetrieveArgs.empty' valuetype='requestParam'/>"
                + "<arg name='FROMDATE' value='RetrieveArgs.FROMDATE' valuetype='requestParam'/>"
                + "<arg name='TODATE' value='RetrieveArgs.TODATE' valuetype='requestParam'/></model></screen>");
        roles = file("<screen id='/co/system_message_roles'><model class='com.ec.frmw.co.screens.model.web.SystemMessageRolesModel'>"
                + "<arg name='MESSAGE_NO' value='RetrieveArgs.MESSAGE_NO' valuetype='requestParam'/></model></screen>");
        // Message 9101's dates both fall in 2020, while 9102 has only a 2099 post date. The date
        // filter test relies on this to include one and exclude the other.
        sql("insert into system_message (message_no, subject, post_date, last_updated_date)"
                + " values (9101, 'Posted', timestamp '2020-01-01 00:00:00', timestamp '2020-06-01 00:00:00')",
                "insert into system_message (message_no, subject, post_date) values (9102, 'Later', timestamp '2099-03-01 00:00:00')");
    }

    /**
     * Builds one SystemMessage object for an event's data. Status is create, modify or remove, and
     * id is empty for a create. A null postDate leaves out POST_DATE, so a modify keeps the stored
     * date, as the later check of Alpha's post_date shows.
     */
    private static String message(String status, String id, String subject, String postDate) {
        return "<object name='SystemMessage' status='" + status + "'><id>" + id + "</id>"
                + "<property name='SUBJECT' datavalue='" + subject + "'/><property name='MESSAGE' datavalue='Body of " + subject + "'/>"
                + (postDate == null ? "" : "<property name='POST_DATE' datavalue='" + postDate + "'/>")
                + "<property name='PRIORITY' datavalue='HIGH'/></object>";
    }

    /**
     * Builds one SystemMessageRole object. A null messageNo leaves out MESSAGE_NO, and APP_ID is
     * always EC.
     */
    private static String role(String status, String id, String messageNo, String roleId, String name) {
        return "<object name='SystemMessageRole' status='" + status + "'><id>" + id + "</id>"
                + (messageNo == null ? "" : "<property name='MESSAGE_NO' datavalue='" + messageNo + "'/>")
                + "<property name='ROLE_ID' datavalue='" + roleId + "'/><property name='ROLE_NAME' datavalue='" + name + "'/>"
                + "<property name='APP_ID' datavalue='EC'/></object>";
    }

    @Test
    public void messagesAreCreatedChangedAndRemoved() throws Exception {
        // Two creates in one event, with post dates written in two formats: with a space and with
        // 'T'. Both dates are in the future, so neither counts as posted.
        String out = run("action", screen, "save", file("<data>" + message("create", "", "Alpha", "2099-01-01 10:00:00")
                + message("create", "", "Beta", "2099-01-02T10:00:00") + "</data>"));
        assertTrue(out, out.contains("status 0") && out.contains("committed"));
        // The action assigns the message numbers itself, so they are read back by subject.
        String alpha = query("select message_no from system_message where subject = 'Alpha'");
        String beta = query("select message_no from system_message where subject = 'Beta'");
        // Alpha was saved as "2099-01-01 10:00:00" but is shown as 2099-01-01T10:00:00. PRIORITY
        // HIGH is shown as the popup text High, and MESSAGE_TYPE_POPUP reads Information even
        // though no message type was saved.
        out = run("view", messages, "RetrieveArgs.MESSAGE_NO=" + alpha);
        assertTrue(out, out.contains("<id>" + alpha + "</id>") && out.contains("datavalue=\"Body of Alpha\" name=\"MESSAGE\"")
                && out.contains("datavalue=\"2099-01-01T10:00:00\" name=\"POST_DATE\"")
                && out.contains("datavalue=\"High\" name=\"PRIORITY_POPUP\"")
                && out.contains("datavalue=\"Information\" name=\"MESSAGE_TYPE_POPUP\""));
        // Without MESSAGE_NO the view lists both messages, and each MESSAGE value comes out blank
        // in the list.
        out = run("view", messages);
        assertTrue(out, out.contains("<id>" + alpha + "</id>") && out.contains("<id>" + beta + "</id>")
                && out.contains("datavalue=\"Beta\" name=\"SUBJECT\"") && out.contains("datavalue=\"\" name=\"MESSAGE\""));

        // A modify and a remove in the same event. The remove row needs only the id.
        out = run("action", screen, "save", file("<data>" + message("modify", alpha, "Alpha 2", null)
                + "<object name='SystemMessage' status='remove'><id>" + beta + "</id></object></data>"));
        assertTrue(out, out.contains("committed"));
        assertEquals("Alpha 2", query("select subject from system_message where message_no = " + alpha));
        // The post date stays 2099-01-01 10:00:00 because the modify row had no POST_DATE.
        assertEquals("2099-01-01 10:00:00", query("select post_date from system_message where message_no = " + alpha));
        assertNull(query("select subject from system_message where message_no = " + beta));
    }

    @Test
    public void messageViewFiltersByDateAndRendersBlankRow() throws Exception {
        // The 2020 window takes in 9101's 2020 dates but not 9102's 2099 post date.
        String out = run("view", messages, "RetrieveArgs.FROMDATE=2020-01-01T00:00:00", "RetrieveArgs.TODATE=2020-12-31T00:00:00");
        assertTrue(out, out.contains("<id>9101</id>") && !out.contains("<id>9102</id>"));
        // With empty=true the view returns one blank row with status create and defaults: PRIORITY
        // NORMAL and MESSAGE_TYPE_POPUP Information. No stored message is included.
        out = run("view", messages, "RetrieveArgs.empty=true");
        assertTrue(out, out.contains("status=\"create\"") && out.contains("datavalue=\"NORMAL\" name=\"PRIORITY\"")
                && out.contains("datavalue=\"Information\" name=\"MESSAGE_TYPE_POPUP\"") && !out.contains("<id>9101</id>"));
    }

    /**
     * Removes the message bean's JNDI binding while the list view runs. The view must still render
     * its class but leave out message 9101.
     */
    @Test(timeout = 20000)
    public void messageListSkipsAMessageWhoseLookupFails() throws Exception {
        // The bound object is kept so the finally block can rebind it. Otherwise every later test
        // would run without the bean.
        Object bean = InitialContext.doLookup(SystemMessageEJB.JNDI_APP_NAME);
        new InitialContext().unbind(SystemMessageEJB.JNDI_APP_NAME);
        try {
            String out = run("view", messages);
            assertTrue(out, out.contains("<class name=\"SystemMessage\"") && !out.contains("<id>9101</id>"));
        } finally {
            new InitialContext().rebind(SystemMessageEJB.JNDI_APP_NAME, bean);
        }
    }

    @Test
    public void labelsAreTranslatedForTheUsersLanguage() throws Exception {
        // Adds the nb translation of 'Message Type' and sets user SMUSER7's language preference to
        // nb.
        sql("insert into t_basis_language_source (source_id, source) values (9101, 'Message Type')",
                "insert into t_basis_language_target (source_id, language_id, target) values (9101, 'nb', 'Meldingstype')",
                "insert into ec_customise_user_value (property_key, usertype, id, pref_value)"
                        + " values ('" + TextResourceHelper.LANGUAGE_PROPERTY_KEY + "', 'USER', 'SMUSER7', 'nb')");
        // Both caches are flushed so that the view reads the new preference and translation rows.
        CacheMgr.flush("EntityBeanCache");
        CacheMgr.flush("TextResourceBundle::resourceBundles");
        String out = run("view", messages, "RetrieveArgs.MESSAGE_NO=9101", "user=SMUSER7");
        // Only labels with an nb row change. Priority has none, so it stays in English.
        assertTrue(out, out.contains("viewlabel=\"Meldingstype\"") && out.contains("viewlabel=\"Priority\""));
        // Without user=SMUSER7 no nb preference applies, so the label keeps its source text.
        out = run("view", messages, "RetrieveArgs.MESSAGE_NO=9101");
        assertTrue(out, out.contains("viewlabel=\"Message Type\""));
    }

    @Test
    public void postedMessagesAreNotChanged() throws Exception {
        // 9101 is posted, so the modify fails with exit code 1 and status 2.
        String out = run("action", screen, "save", file("<data>" + message("modify", "9101", "Changed", null) + "</data>"));
        assertEquals(1, exitCode);
        assertTrue(out, out.contains("status 2: Not allowed to change already posted records: "));
        // A remove of the posted message is refused with the same message.
        out = run("action", screen, "save", file("<data><object name='SystemMessage' status='remove'><id>9101</id></object></data>"));
        assertTrue(out, out.contains("status 2: Not allowed to change already posted records: "));
        // A new message whose post date already lies in the past (2020-01-01) counts as posted as
        // well, so the create is refused.
        out = run("action", screen, "save", file("<data>" + message("create", "", "Late", "2020-01-01T00:00:00") + "</data>"));
        assertTrue(out, out.contains("status 2: Not allowed to change already posted records: "));
        assertEquals("Posted", query("select subject from system_message where message_no = 9101"));
        assertNull(query("select subject from system_message where subject = 'Late'"));
    }

    @Test
    public void rolesAreAddedChangedAndRemoved() throws Exception {
        // Both creates carry the same placeholder id, 9102_@appl, and differ only in ROLE_ID. The
        // saved ids take the form message_ROLE@applAPP, for example 9102_ADMIN@applEC.
        String out = run("action", screen, "roles", file("<data>" + role("create", "9102_@appl", "9102", "ADMIN", "Admins")
                + role("create", "9102_@appl", "9102", "WEB", "Web users") + "</data>"));
        assertTrue(out, out.contains("status 0") && out.contains("committed"));
        // The modify row has no APP_ID: the application of its id stays.
        out = run("action", screen, "roles", file("<data>" + role("modify", "9102_WEB@applEC", null, "USER", "Users").replace("APP_ID", "X")
                + role("remove", "9102_ADMIN@applEC", "9102", "ADMIN", "Admins") + "</data>"));
        assertTrue(out, out.contains("committed"));
        // The modify changed role WEB to USER, so its id is now 9102_USER@applEC. ADMIN was
        // removed and WEB no longer appears.
        out = run("view", roles, "RetrieveArgs.MESSAGE_NO=9102");
        assertTrue(out, out.contains("<id>9102_USER@applEC</id>") && out.contains("datavalue=\"Users\" name=\"ROLE_NAME\"")
                && !out.contains("ADMIN") && !out.contains("WEB"));

        // Adding a role to the posted message 9101 is refused and the transaction is rolled back,
        // so 9101 still has no roles.
        out = run("action", screen, "roles", file("<data>" + role("create", "9101_@appl", "9101", "WEB", "Web") + "</data>"));
        assertTrue(out, out.contains("Not allowed to update message which has already been sent") && out.contains("rolled back"));
        assertEquals("0", query("select count(*) from system_message_role where message_no = 9101"));
    }
}
