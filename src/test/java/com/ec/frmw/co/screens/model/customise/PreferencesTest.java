/*
 * Tests the customisation screens: creating property definitions, saving system values by date and
 * user or role values by id, and reading them back through the history, select and
 * personal-settings models. properties runs once before any test and creates every definition the
 * tests use, under t5 keys and categories and under the navigator prefix. action runs one named
 * action of the shared actions screen and returns its last printed line, committed or rolled back;
 * view runs a model's view command and parses the XML it prints. column then joins one property's
 * datavalues in document order, which is the form most assertions compare against.
 */
package com.ec.frmw.co.screens.model.customise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.frmw.co.screens.model.web.ObjectClassUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

public class PreferencesTest extends EcTestCase {

    /**
     * Package prefixes of the model and action classes, and the key prefix of navigator settings.
     */
    private static final String WEB = "com.ec.frmw.co.screens.model.web.customise.";
    private static final String EJB = "com.ec.frmw.co.screens.model.ejb.customise.";
    private static final String NAV = "/com/ec/eccommon/genericmodel/navigator/";
    /**
     * The shared screen with the create, system and user actions; it is set once in properties and
     * read by every test.
     */
    private static String actions;

    @BeforeClass
    public static void properties() throws Exception {
        actions = file("<screen id='/t5/actions'>"
                + "<action name='create'><businessaction class='" + EJB + "CreatePreferenceAction'/></action>"
                + "<action name='system'><businessaction class='" + EJB + "SystemPropertyAction'/></action>"
                + "<action name='user'><businessaction class='" + EJB + "UserPropertyAction'/></action></screen>");
        // /t5/rows is the only SYSTEM definition; the others are USER. /t5/colour carries the
        // value set PopupReturnColumn=1, which the select model later puts on VALUE_POPUP. The
        // navigator T5WELL default T5OPS is what findGroupType returns, and the T5NAV key names
        // the nav model T5NAVMODEL.
        assertEquals("committed", action("create", property("/t5/rows", "SYSTEM", "number", "t5", "100", "")
                + property("/t5/colour", "USER", "string", "t5", "blue", "PopupReturnColumn=1")
                + property("/t5/other", "USER", "string", "t5b", "x", "")
                + property("/t5/theme", "USER", "string", "t5b", "plain", "")
                + property("/t5/start", "USER", "date", "t5b", "2024-01-01T00:00:00", "")
                + property(NAV + "T5WELL", "USER", "string", "t5nav", "T5OPS", "")
                + property(NAV + "defaultvalue/groupmodel/T5WELL", "USER", "string", "t5nav", "", "")
                + property(NAV + "defaultvalue/T5FROMDATE", "USER", "string", "t5nav", "", "")
                + property(NAV + "defaultvalue/navmodel/T5NAV/T5WELL", "USER", "string", "t5nav", "", "")
                + property("/com/ec/eccommon/navigator/model/T5NAV", "USER", "string", "t5nav", "T5NAVMODEL", "")).trim());
    }

    /**
     * Builds one definition to create; LABEL and DESCRIPTION are the key with an L or D in front,
     * so /t5/colour gets the label L/t5/colour.
     */
    private static String property(String key, String type, String dataType, String category, String def,
            String valueSet) {
        return "<object name='VALUES' status='create'>" + prop("KEY", key) + prop("LABEL", "L" + key)
                + prop("VERSION_TYPE", type) + prop("DATA_TYPE", dataType) + prop("CATEGORY", category)
                + prop("DEFAULT_VALUE", def) + prop("VALUE_SET", valueSet) + prop("DESCRIPTION", "D" + key) + "</object>";
    }

    private static String prop(String name, String value) {
        return "<property name='" + name + "' datavalue='" + value + "'/>";
    }

    /**
     * The id joins key and qualifiers with :idsep:; for a create, key:idsep: with nothing after it
     * takes the date or user from the object's properties.
     */
    private static String object(String status, String id, String props) {
        return "<object name='VALUES' status='" + status + "'><id>" + id + "</id>" + props + "</object>";
    }

    /** Runs an action on the objects and returns its last printed line. */
    private static String action(String name, String objects) throws Exception {
        // The trimmed output's last line is the text after the final newline; with no newline,
        // lastIndexOf gives -1 and the whole string is returned.
        String out = run("action", actions, name, file("<data>" + objects + "</data>")).trim();
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    private static Document view(String model, String args, String... params) throws Exception {
        String[] cmd = new String[2 + params.length];
        cmd[0] = "view";
        // Builds a screen holding just one model of the web customise package with the given args;
        // extra params follow as request parameters.
        cmd[1] = file("<screen id='/t5/view'><model class='" + WEB + model + "'>" + args + "</model></screen>");
        System.arraycopy(params, 0, cmd, 2, params.length);
        String out = run(cmd);
        // The output is the failure message, so a failed view shows what was printed before the
        // XML is parsed.
        assertEquals(out, 0, exitCode);
        return DocumentHelper.parseText(out.trim());
    }

    private static String arg(String name, String value) {
        return "<arg name='" + name + "' value='" + value + "'/>";
    }

    /**
     * Joins the datavalue of the named property of each object, each followed by '|': values a and
     * b give "a|b|", and no objects give an empty string.
     */
    private static String column(Document doc, String name) {
        StringBuilder text = new StringBuilder();
        for (Object node : doc.selectNodes("/data/object/property[@name='" + name + "']/@datavalue")) {
            text.append(((org.dom4j.Node) node).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void createdPropertiesAreListedByCategoryAndTypeAndKeysAreUnique() throws Exception {
        // Category t5 holds /t5/rows and /t5/colour, and the USER filter leaves only the second.
        Document doc = view("PropertiesModel", arg("CATEGORY", "t5") + arg("type", "USER"));
        assertEquals("/t5/colour|", column(doc, "KEY"));
        assertEquals("L/t5/colour|", column(doc, "LABEL"));
        // Without the type filter both keys of category t5 are listed, /t5/colour first.
        assertEquals("/t5/colour|/t5/rows|", column(view("PropertiesModel", arg("CATEGORY", "t5")), "KEY"));
        // The event repeats the key /t5/rows next to a new key, and the duplicate is refused with
        // status 2 and exit code 1.
        String out = run("action", actions, "create", file("<data>" + property("/t5/rows", "SYSTEM", "number", "t5",
                "1", "") + property("/t5/new", "USER", "string", "t5c", "", "") + "</data>"));
        assertTrue(out, out.contains("status 2: Customise property /t5/rows already exists"));
        assertEquals(1, exitCode);
    }

    @Test
    public void systemValuesAreSavedAtTheirDatesAndReadBackByHistoryAndSelect() throws Exception {
        // Each create gives only the key in its id, and the date comes from its DAYTIME property.
        assertEquals("committed", action("system",
                object("create", "/t5/rows:idsep:", prop("DAYTIME", "2024-01-01T00:00:00") + prop("VALUE", "200"))
                + object("create", "/t5/rows:idsep:", prop("DAYTIME", "2025-01-01T00:00:00") + prop("VALUE", "300"))
                + object("create", "/t5/rows:idsep:", prop("DAYTIME", "2026-01-01T00:00:00") + prop("VALUE", "400"))));
        // Modify and remove name an existing version by its date in the form the models print; the
        // epoch date names the version holding the default value of 100, which becomes 110.
        assertEquals("committed", action("system",
                object("modify", "/t5/rows:idsep:2024-01-01T00:00:00.000+00.00", prop("VALUE", "250"))
                + object("remove", "/t5/rows:idsep:2026-01-01T00:00:00.000+00.00", "")
                + object("modify", "/t5/rows:idsep:1970-01-01T00:00:00.000+00.00", prop("VALUE", "110"))));
        // The history lists versions by ascending date: the epoch, then the first and second saved
        // dates, after the third was removed.
        Document doc = view("SystemPropertyHistoryModel", arg("KEY", "/t5/rows"));
        assertEquals("1970-01-01T00:00:00.000+00.00|2024-01-01T00:00:00.000+00.00|2025-01-01T00:00:00.000+00.00|",
                column(doc, "DAYTIME"));
        // Values of the number type come back as doubles, so 110 is shown as 110.0.
        assertEquals("110.0|250.0|300.0|", column(doc, "VALUE"));
        // With empty=true the model returns a single create object whose id is the key and a bare
        // separator, ready for a new version.
        doc = view("SystemPropertyHistoryModel", arg("KEY", "/t5/rows") + arg("empty", "true"));
        assertEquals("create", doc.valueOf("/data/object/@status"));
        assertEquals("/t5/rows:idsep:", doc.valueOf("/data/object/id"));

        String select = arg("TYPE", "SYSTEM") + arg("KEY", "/t5/rows");
        // A date between the first and second saved versions selects the first one in force, 250,
        // and that version is editable.
        doc = view("SystemPropertySelectModel", select + arg("DAYTIME", "2024-06-30T00:00:00"));
        assertEquals("250.0|", column(doc, "VALUE"));
        assertEquals("true", doc.valueOf("/data/object/property/@vieweditable"));
        // The epoch version holding the default is shown but not editable.
        doc = view("SystemPropertySelectModel", select + arg("DAYTIME", "1970-01-01T00:00:00.000+00.00"));
        assertEquals("110.0|", column(doc, "VALUE"));
        assertEquals("false", doc.valueOf("/data/object/property/@vieweditable"));
    }

    @Test
    public void userAndRoleValuesAreSavedAndReadBackByHistoryAndSelect() throws Exception {
        // Creates values for two users and one role; the first user's value is later changed and
        // the second user's removed.
        assertEquals("committed", action("user",
                object("create", "/t5/colour:idsep:", prop("USERTYPE", "USER") + prop("ID", "t5anna") + prop("VALUE", "red"))
                + object("create", "/t5/colour:idsep:", prop("USERTYPE", "ROLE") + prop("ID", "T5ROLE") + prop("VALUE", "green"))
                + object("create", "/t5/colour:idsep:", prop("USERTYPE", "USER") + prop("ID", "t5bob") + prop("VALUE", "black"))));
        // The remove id stops after the user id, and USERTYPE is given as a property instead.
        assertEquals("committed", action("user", object("modify", "/t5/colour:idsep:t5anna:idsep:USER", prop("VALUE", "pink"))
                + object("remove", "/t5/colour:idsep:t5bob", prop("USERTYPE", "USER"))));
        // The history starts with the EC_Default row holding the default blue, then the first
        // user's pink and the role's green; the removed user is gone.
        Document doc = view("UserPropertyHistoryModel", arg("KEY", "/t5/colour"));
        assertEquals("USER|USER|ROLE|", column(doc, "USERTYPE"));
        assertEquals("EC_Default|t5anna|T5ROLE|", column(doc, "ID"));
        assertEquals("blue|pink|green|", column(doc, "VALUE"));
        // Naming CreateObjectVersionTransformer through a request parameter leaves the values the
        // same.
        assertEquals("blue|pink|green|", column(view("UserPropertyHistoryModel", arg("KEY", "/t5/colour")
                + "<arg name='transform' value='RetrieveArgs.T' valuetype='requestParam'/>",
                "RetrieveArgs.T=com.ec.frmw.co.screens.model.web.CreateObjectVersionTransformer"), "VALUE"));
        // isRole=true keeps only role rows.
        assertEquals("ROLE|", column(view("UserPropertyHistoryModel", arg("KEY", "/t5/colour") + arg("isRole", "true")),
                "USERTYPE"));

        String select = arg("TYPE", "USER") + arg("KEY", "/t5/colour");
        doc = view("UserPropertySelectModel", select + arg("ID", "t5anna") + arg("USERTYPE", "USER"));
        // VALUE_POPUP repeats VALUE, so the joined text holds the first user's value twice.
        assertEquals("pink|pink|", column(doc, "VALUE") + column(doc, "VALUE_POPUP"));
        // The value set's PopupReturnColumn=1 shows up as an attribute of VALUE_POPUP in the class
        // element.
        assertEquals("1", doc.valueOf("/data/class/property[@name='VALUE_POPUP']/@PopupReturnColumn"));
        assertEquals("/t5/colour:idsep:t5anna:idsep:USER", doc.valueOf("/data/object/id"));
    }

    @Test
    public void personalSettingsShowTheFallbackRoleAndTheUsersOwnValue() throws Exception {
        // Both users are put in T5ROLE; the delete first removes any role rows they already had.
        sql("DELETE t_basis_userrole WHERE user_id IN ('t5carl', 't5dora')",
            "INSERT INTO t_basis_userrole (user_id, role_id, app_id) VALUES ('t5carl', 'T5ROLE', 1)",
            "INSERT INTO t_basis_userrole (user_id, role_id, app_id) VALUES ('t5dora', 'T5ROLE', 1)");
        // Only the second user gets an own theme value, while the role gets green.
        assertEquals("committed", action("user", object("create", "/t5/theme:idsep:t5dora:idsep:USER", prop("VALUE", "gold"))
                + object("create", "/t5/theme:idsep:T5ROLE:idsep:ROLE", prop("VALUE", "green"))));
        // The user parameter names the viewer; the first user has no own value and sees only the
        // role's green.
        Document doc = view("PersonalSettingsHistoryModel", arg("KEY", "/t5/theme"), "user=t5carl");
        assertEquals("ROLE|", column(doc, "USERTYPE"));
        assertEquals("green|", column(doc, "VALUE"));
        // The second user sees the role row and then their own gold.
        doc = view("PersonalSettingsHistoryModel", arg("KEY", "/t5/theme"), "user=t5dora");
        assertEquals("T5ROLE|t5dora|", column(doc, "ID"));
        assertEquals("green|gold|", column(doc, "VALUE"));
        // A date default is shown as a full timestamp string.
        assertEquals("2024-01-01T00:00:00.000+00.00|", column(view("PersonalSettingsHistoryModel", arg("KEY", "/t5/start"),
                "user=t5carl"), "VALUE"));
        // With empty=true the new object is prefilled with the viewing user's id.
        assertEquals("t5carl|", column(view("PersonalSettingsHistoryModel", arg("KEY", "/t5/theme") + arg("empty", "true"),
                "user=t5carl"), "ID"));

        // The select model shows the second user's own value and lets them edit it.
        doc = view("PersonalSettingsPropertySelectModel", arg("TYPE", "USER") + arg("KEY", "/t5/theme")
                + arg("ID", "t5dora") + arg("USERTYPE", "USER"), "user=t5dora");
        assertEquals("gold|", column(doc, "VALUE"));
        assertEquals("true", doc.valueOf("/data/object/property/@vieweditable"));
    }

    @Test
    public void dateModifierMustBeNumericAndIsShownSplitByTheDateField() throws Exception {
        String key = NAV + "defaultvalue/T5FROMDATE";
        // The refusal also undoes the value saved before it in the same event.
        assertEquals("rolled back", action("user", object("create", "/t5/other:idsep:t5erik:idsep:USER", prop("VALUE", "y"))
                + object("create", key + ":idsep:t5anna:idsep:USER",
                prop("VALUE", "SYSDATE") + prop("DATE_MODIFIER", "one") + prop("MODIFIER_TYPE", "DAY"))));
        // No row exists for the first object's user, so the value saved before the refusal was
        // undone.
        assertEquals("0", query("SELECT count(*) FROM ec_customise_user_value WHERE id = 't5erik'"));
        // A numeric DATE_MODIFIER without MODIFIER_TYPE is refused with its own message.
        assertTrue(run("action", actions, "user", file("<data>" + object("create", key + ":idsep:t5anna:idsep:USER",
                prop("VALUE", "SYSDATE") + prop("DATE_MODIFIER", "-1")) + "</data>"))
                .contains("status 2: Please select a date modifier type."));
        assertEquals("committed", action("user", object("create", key + ":idsep:t5anna:idsep:USER",
                prop("VALUE", "SYSDATE") + prop("DATE_MODIFIER", "-1") + prop("MODIFIER_TYPE", "DAY"))));
        // The value SYSDATE, the modifier -1 and the type DAY are read back as three separate
        // properties.
        Document doc = view("UserPropertySelectModel", arg("TYPE", "USER") + arg("KEY", key) + arg("ID", "t5anna")
                + arg("USERTYPE", "USER"));
        assertEquals("SYSDATE|-1|DAY|", column(doc, "VALUE") + column(doc, "DATE_MODIFIER") + column(doc, "MODIFIER_TYPE"));
    }

    @Test
    public void navigatorDefaultValueIsEditedThroughTheGroupModelNavigator() throws Exception {
        String key = NAV + "defaultvalue/groupmodel/T5WELL";
        // GROUP_MODEL objects carry the chosen objects in OBJECT_ID1 and OBJECT_ID2; CustomiseMgr
        // later returns them joined with ':', as in A1:W1.
        assertEquals("committed", action("user", "<object name='GROUP_MODEL' status='create'><id>" + key
                + ":idsep:t5anna:idsep:USER</id>" + prop("OBJECT_ID1", "A1") + prop("OBJECT_ID2", "W1") + "</object>"
                + "<object name='GROUP_MODEL' status='create'><id>" + key + ":idsep:t5bob:idsep:USER</id>"
                + prop("OBJECT_ID1", "A2") + prop("OBJECT_ID2", "W2") + "</object>"));
        Document doc = view("UserPropertySelectModel", arg("TYPE", "USER") + arg("KEY", key) + arg("ID", "t5anna")
                + arg("USERTYPE", "USER"));
        // A group-model key comes back as a GROUP_MODEL object rather than a VALUES object.
        assertEquals("GROUP_MODEL", doc.valueOf("/data/object/@name"));
        assertEquals(key + ":idsep:t5anna:idsep:USER", doc.valueOf("/data/object/id"));
        assertEquals("A1:W1", CustomiseMgr.getCustomiseView().getProperty(key).getUserValue("t5anna"));
        assertEquals("A2:W2", CustomiseMgr.getCustomiseView().getProperty(key).getUserValue("t5bob"));
        // findGroupType returns the default of the navigator key T5WELL, which properties set to
        // T5OPS.
        assertEquals("T5OPS", ObjectClassUtil.findGroupType("T5WELL"));

        // Seeds T5NAVMODEL with area A1 and well W1 under it, after deleting any rows of that
        // model.
        sql("DELETE tv_nav_model_obj_relation WHERE nav_model = 'T5NAVMODEL'",
            "INSERT INTO tv_nav_model_obj_relation VALUES ('T5NAVMODEL','A1','T5AREA','North',null,null,null,null)",
            "INSERT INTO tv_nav_model_obj_relation VALUES ('T5NAVMODEL','W1','T5WELL','W-1','A1','T5AREA',null,null)");
        // The navmodel key's T5NAV part is resolved to T5NAVMODEL through the definition made in
        // properties.
        doc = view("UserPropertySelectModel", arg("TYPE", "USER") + arg("KEY", NAV + "defaultvalue/navmodel/T5NAV/T5WELL")
                + arg("ID", "t5anna") + arg("USERTYPE", "USER"));
        // The NAV_MODEL class lists the levels from the top down: the area class first, then the
        // well class.
        assertEquals("T5AREA", doc.valueOf("/data/class[@name='NAV_MODEL']/property[1]/@classname"));
        assertEquals("T5WELL", doc.valueOf("/data/class[@name='NAV_MODEL']/property[2]/@classname"));
    }

    @Test
    public void operationComesFromThePreferenceTable() throws Exception {
        // MERGE stores T5OP as the OPERATION preference whether or not that row exists already.
        sql("MERGE INTO t_preferanse KEY(pref_id) VALUES ('OPERATION', 'T5OP')");
        assertEquals("T5OP", ObjectClassUtil.getOperation());
    }
}
