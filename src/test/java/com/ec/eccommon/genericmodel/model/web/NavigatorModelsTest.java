package com.ec.eccommon.genericmodel.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorModelsTest extends EcTestCase {

    @BeforeClass
    public static void data() throws Exception {
        sql("MERGE INTO class KEY(class_name) VALUES ('T4AREA','Area 4',null,'OBJECT','EC')",
            "MERGE INTO class KEY(class_name) VALUES ('T4WELL','Well 4',null,'OBJECT','EC')",
            "DELETE tv_groups WHERE group_type = 'T4OPS'",
            "INSERT INTO tv_groups VALUES ('T4OPS','A1','T4AREA','North',null,null,null,null)",
            "INSERT INTO tv_groups VALUES ('T4OPS','F1','T4FIELD','Troll','A1','T4AREA',null,null)",
            "INSERT INTO tv_groups VALUES ('T4OPS','W1','T4WELL','W-1','F1','T4FIELD',null,null)",
            "DELETE tv_nav_model_obj_relation WHERE nav_model = 'T4NAV'",
            "INSERT INTO tv_nav_model_obj_relation VALUES ('T4NAV','A1','T4AREA','North',null,null,null,null)",
            "INSERT INTO tv_nav_model_obj_relation VALUES ('T4NAV','W1','T4WELL','W-1','A1','T4AREA',null,null)");
    }

    private static Document view(String model, String args, String... params) throws Exception {
        String screen = file("<screen id='/t4/nav'><model class='com.ec.eccommon.genericmodel.model.web." + model + "'>"
                + args + "</model></screen>");
        String[] cmd = new String[2 + params.length];
        cmd[0] = "view";
        cmd[1] = screen;
        System.arraycopy(params, 0, cmd, 2, params.length);
        String out = run(cmd);
        assertEquals(0, exitCode);
        return DocumentHelper.parseText(out.trim());
    }

    @Test
    public void groupModelNavigatorGivesLevelsDownToTargetWithSelectedIds() throws Exception {
        Document doc = view("GenericGroupModelNavigator", "<arg name='groupmodel' value='T4OPS'/>"
                + "<arg name='targettype' value='self'/><arg name='target' value='RetrieveArgs.TARGET' valuetype='requestParam'/>"
                + "<arg name='objectIdList' value='A1:F1'/>", "RetrieveArgs.TARGET=T4WELL");
        assertEquals("Area 4|T4FIELD|Well 4|", labels(doc, "/data/class[@name='GROUP_MODEL']/property", "viewlabel"));
        assertEquals("A1|F1||", labels(doc, "/data/object[@name='GROUP_MODEL']/property", "datavalue"));
    }

    @Test
    public void navModelNavigatorLeavesOutTargetUnlessSelf() throws Exception {
        Document doc = view("GenericNavigatorModel", "<arg name='navmodel' value='T4NAV'/><arg name='target' value='T4WELL'/>"
                + "<arg name='targettype' value='parent'/>");
        assertEquals("T4AREA|", labels(doc, "/data/class[@name='NAV_MODEL']/property", "classname"));
        assertEquals("OBJECT_ID1|", labels(doc, "/data/object[@name='NAV_MODEL']/property", "name"));
    }

    @Test
    public void staticNavigatorGivesClassAndObjectId() throws Exception {
        Document doc = view("GenericStaticNavigatorModel", "<arg name='popupClasses' value='T4WELL'/>"
                + "<arg name='date' value='FROMDATE'/><arg name='objectId' value='W1'/>");
        assertEquals("Well 4", doc.valueOf("/data/class[@name='T4WELL']/property[@name='NAV_OBJECT_ID']/@viewlabel"));
        assertEquals("FROMDATE", doc.valueOf("/data/class/@date"));
        assertTrue(doc.selectSingleNode("/data/object[@name='T4WELL']/property[@name='NAV_OBJECT_ID'][@datavalue='W1']") != null);
    }

    private static String labels(Document doc, String path, String attribute) {
        StringBuilder text = new StringBuilder();
        for (Object node : doc.selectNodes(path)) {
            text.append(((org.dom4j.Element) node).attributeValue(attribute)).append('|');
        }
        return text.toString();
    }
}
