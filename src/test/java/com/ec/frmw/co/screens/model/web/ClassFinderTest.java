/*
 * Drives the class finder, class hierarchy and navigator sub-models end to end. Each test writes a
 * one-model screen file and runs it through the "view" command with RetrieveArgs request
 * parameters. It then parses the XML output and reads property values back with XPath. The
 * fixtures are seeded once for the whole class: two classes, a well table, and matching
 * navigation-model and group rows.
 */
package com.ec.frmw.co.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ec.EcTestCase;
import com.ec.eccore.view.web.ViewEventException;

import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.BeforeClass;
import org.junit.Test;

/** The class finder and navigator sub-models, each run through FrontController. */
public class ClassFinderTest extends EcTestCase {

    /**
     * Runs once before the tests. W1 is open-ended with profile P2. W2 ends on 2021-01-01 with
     * profile P1. Both sit under area A1 in the CFNAV model and the CFOPS group, which the profile
     * and date-window tests below rely on. The MERGE and DELETE statements keep reruns from
     * doubling rows.
     */
    @BeforeClass
    public static void data() throws Exception {
        sql("MERGE INTO class KEY(class_name) VALUES ('CFAREA','Area CF','Areas','OBJECT','EC')",
            "MERGE INTO class KEY(class_name) VALUES ('CFWELL','Well CF','Wells','OBJECT','PROD')",
            "CREATE TABLE IF NOT EXISTS cf_well (object_id VARCHAR(32), name VARCHAR(32), daytime DATE, end_date DATE, bf_profile VARCHAR(32))",
            "DELETE cf_well",
            "INSERT INTO cf_well VALUES ('W1','W-1',DATE '2020-01-01',null,'P2')",
            "INSERT INTO cf_well VALUES ('W2','W-2',DATE '2020-01-01',DATE '2021-01-01','P1')",
            "MERGE INTO dao_meta (class_name, property_name, source_name, is_key, data_type, sort_order) KEY (class_name, property_name)"
                + " VALUES ('CFWELL','OBJECT_ID','CF_WELL','Y','STRING',1)",
            "MERGE INTO bf_profile_setup KEY(bf_code) VALUES ('CFBF','P1','CFWELL')",
            "DELETE tv_nav_model_obj_relation WHERE nav_model = 'CFNAV'",
            "INSERT INTO tv_nav_model_obj_relation VALUES ('CFNAV','A1','CFAREA','North',null,null,null,null)",
            "INSERT INTO tv_nav_model_obj_relation VALUES ('CFNAV','W1','CFWELL','W-1','A1','CFAREA',null,null)",
            "INSERT INTO tv_nav_model_obj_relation VALUES ('CFNAV','W2','CFWELL','W-2','A1','CFAREA',null,null)",
            "DELETE tv_groups WHERE group_type = 'CFOPS'",
            "INSERT INTO tv_groups VALUES ('CFOPS','A1','CFAREA','North',null,null,null,null)",
            "INSERT INTO tv_groups VALUES ('CFOPS','W1','CFWELL','W-1','A1','CFAREA',null,null)",
            "INSERT INTO tv_groups VALUES ('CFOPS','W2','CFWELL','W-2','A1','CFAREA',null,null)");
    }

    /**
     * Builds the command array as "view", the screen file, then the given parameters in order. The
     * trimmed output must parse as XML or parseText throws.
     */
    private static Document view(String model, String args, String... params) throws Exception {
        String[] cmd = new String[2 + params.length];
        cmd[0] = "view";
        cmd[1] = file("<screen id='/cf/test'><model class='" + model + "'>" + args + "</model></screen>");
        System.arraycopy(params, 0, cmd, 2, params.length);
        return DocumentHelper.parseText(run(cmd).trim());
    }

    /**
     * Joins the datavalue of the named property over each /data/object row in document order, each
     * followed by '|'. Two rows give "A|B|" and no rows give an empty string.
     */
    private static String values(Document doc, String property) {
        StringBuilder text = new StringBuilder();
        for (Object node : doc.selectNodes("/data/object/property[@name='" + property + "']/@datavalue")) {
            text.append(((Node) node).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void classFinderListsAllClassesSearchedAndSorted() throws Exception {
        // Rows are sorted by LABEL descending, so "Well CF" comes before "Area CF".
        Document doc = view(ClassFinderModel.class.getName(), "<arg name='NAV_TYPE' value='ALL'/>"
                + "<arg name='SEARCH' value='RetrieveArgs.SEARCH' valuetype='requestParam'/>",
                "RetrieveArgs.SEARCH=cf", "RetrieveArgs.SortField=LABEL", "RetrieveArgs.SortOrder=descending");
        assertEquals(5, doc.selectNodes("/data/class[@name='CLASS']/property").size());
        assertEquals("CFWELL|CFAREA|", values(doc, "CLASS_NAME"));
        assertEquals("PROD|EC|", values(doc, "APP_SPACE_CODE"));
        // A lowercase NAV_TYPE value of 'all' yields empty output here. The hierarchy model below
        // throws for the same value.
        String none = run("view", file("<screen id='/cf/test'><model class='" + ClassFinderModel.class.getName()
                + "'><arg name='NAV_TYPE' value='all'/></model></screen>"));
        assertEquals("", none.trim());
    }

    @Test
    public void classFinderFollowsTreeViewUrlToTheClassesOfItsQueries() throws Exception {
        // The expected set holds CFFIELD, which appears in the URL path, plus CFAREA and CFWELL,
        // which appear nowhere in the URL itself.
        Document doc = view(ClassFinderModel.class.getName(), "<arg name='NAV_TYPE' value='EC_TREEVIEW'/>"
                + "<arg name='TV_URL' value='RetrieveArgs.TV_URL' valuetype='requestParam'/>",
                "RetrieveArgs.TV_URL=/tv.do/CLS/CFFIELD?screentemplate=/classfinder/t4/wells&QUERY=/classfinder/query_area.xml");
        Set<String> classes = new TreeSet<String>();
        for (Object node : doc.selectNodes("/data/object/property[@name='CLASS_NAME']/@datavalue")) {
            classes.add(((Node) node).getText());
        }
        assertEquals("[CFAREA, CFFIELD, CFWELL]", classes.toString());
        assertEquals("Wells", doc.valueOf("/data/object[property[@datavalue='CFWELL']]/property[@name='DESCRIPTION']/@datavalue"));
        // CFFIELD has no row in the class table seeded above, and its object is expected to carry
        // a single element.
        assertEquals(1, ((Element) doc.selectSingleNode("/data/object[property[@datavalue='CFFIELD']]")).elements().size());
    }

    @Test
    public void classFinderHierarchyShowsNavModelClassesAndRefusesOtherTypes() throws Exception {
        Document doc = view(ClassFinderHierarchyModel.class.getName(), "<arg name='NAV_TYPE' value='EC_TREEVIEW'/>");
        // CFWELL names CFAREA as its parent class and keeps its label from the class table.
        Element well = (Element) doc.selectSingleNode("/data/object[property[@name='CLASS_NAME'][@datavalue='CFWELL']]");
        assertEquals("CFAREA", well.valueOf("property[@name='PARENT_CLASS_NAME']/@datavalue"));
        assertEquals("Well CF", well.valueOf("property[@name='LABEL']/@datavalue"));
        assertEquals("true", doc.valueOf("/data/class/property[@name='PARENT_CLASS_NAME']/@treetableparent"));
        // A lowercase argument name with value ALL yields one object named EMPTY rather than an
        // error.
        doc = view(ClassFinderHierarchyModel.class.getName(), "<arg name='nav_type' value='ALL'/>");
        assertEquals("EMPTY", doc.valueOf("/data/object/@name"));
        try {
            view(ClassFinderHierarchyModel.class.getName(), "<arg name='NAV_TYPE' value='all'/>");
            fail();
        } catch (ViewEventException e) {
            assertEquals("Navigation Type not supported -> all", e.getMessage());
        }
    }

    /**
     * Query file argument with a nested $NAVMODEL$ set to CFNAV, shared by the navigator calls
     * below.
     */
    private static final String NAV_ARGS = "<arg name='daoQueryXml' value='/classfinder/nav_query.xml'>"
            + "<arg name='$NAVMODEL$' value='CFNAV'/></arg>";

    @Test
    public void navigationSubModelAddsTargetConditionAndProfile() throws Exception {
        String model = NavigationSubModel.class.getName();
        assertEquals("A1|W1|W2|", values(view(model, NAV_ARGS), "OBJECT_ID"));
        // Only W1 is named W-1, and its parent A1 stays in the result.
        assertEquals("A1|W1|", values(view(model, NAV_ARGS, "RetrieveArgs.TARGET=CFWELL",
                "RetrieveArgs.TARGETCONDITION=o.name = 'W-1'"), "OBJECT_ID"));
        // CFBF maps to P1 for CFWELL, and only W2 has profile P1, so W1 drops out.
        assertEquals("A1|W2|", values(view(model, NAV_ARGS, "RetrieveArgs.BFPROFILE=CFBF"), "OBJECT_ID"));
    }

    @Test
    public void groupModelNavSubModelKeepsTargetsValidInTheDateWindow() throws Exception {
        String args = "<arg name='daoQueryXml' value='/classfinder/group_query.xml'><arg name='$GROUPTYPE$' value='CFOPS'/>"
                + "<arg name='$FROMDATE$' value='RetrieveArgs.FROMDATE' valuetype='requestParam'/>"
                + "<arg name='$TODATE$' value='RetrieveArgs.TODATE' valuetype='requestParam'/></arg>";
        String model = GroupModelNavSubModel.class.getName();
        // W2 ended on 2021-01-01, before the 2022 window, so only W1 stays with its area.
        assertEquals("A1|W1|", values(view(model, args, "RetrieveArgs.TARGET=CFWELL", "RetrieveArgs.TARGETCONDITION=1 = 1",
                "RetrieveArgs.FROMDATE=2022-01-01T00:00:00", "RetrieveArgs.TODATE=2022-12-31T00:00:00"), "OBJECT_ID"));
        // In June 2020 both wells are valid. Both start on 2020-01-01, so the $DATE$ condition
        // keeps both.
        assertEquals("A1|W1|W2|", values(view(model, args, "RetrieveArgs.TARGET=CFWELL",
                "RetrieveArgs.TARGETCONDITION=o.daytime <= to_date('$DATE$','YYYY-MM-DD\"T\"HH24:MI:SS')",
                "RetrieveArgs.FROMDATE=2020-06-01T00:00:00", "RetrieveArgs.TODATE=2020-06-30T00:00:00"), "OBJECT_ID"));
        // With no TARGETCONDITION the date window alone still drops W2.
        assertEquals("A1|W1|", values(view(model, args, "RetrieveArgs.TARGET=CFWELL",
                "RetrieveArgs.FROMDATE=2022-01-01T00:00:00", "RetrieveArgs.TODATE=2022-12-31T00:00:00"), "OBJECT_ID"));
    }
}
