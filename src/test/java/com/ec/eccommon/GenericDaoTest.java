/*
 * Checks the generic DAO screens through the command runner: saving, modifying and removing roles,
 * translations, and view transformers applied through GenericDaoModel. saveRoles posts role
 * objects to /dao/roles.xml. transform builds a one-off screen whose model reads the data
 * arguments and applies a named transformer class. Each test reads its results from the printed
 * output or from query, using ids unique to that test in the shared database.
 */
package com.ec.eccommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.EcTestCase;
import com.ec.eccore.view.web.ViewEventException;

import org.junit.Test;

/**
 * The generic DAO screens (role save, attributes, translations, transformers) and the DAO's rules.
 */
public class GenericDaoTest extends EcTestCase {

    /**
     * Format template for a role to create: the first %s is ROLE_ID, the second is ROLE_NAME, and
     * APP_ID is fixed to T3.
     */
    private static final String ROLE = "<object name='T_BASIS_ROLE' status='create'><property name='ROLE_ID' datavalue='%s'/>"
            + "<property name='APP_ID' datavalue='T3'/><property name='ROLE_NAME' datavalue='%s'/></object>";

    private static String saveRoles(String objects) throws Exception {
        return run("action", "/dao/roles.xml", "save", file("<data><class name='T_BASIS_ROLE'/>" + objects + "</data>"));
    }

    /**
     * data holds the model's source arguments (daoQueryXml, xmlMerge); args are nested inside the
     * transform argument, whose value is a class name under com.ec.frmw.co.screens.model.web.
     */
    private static String transform(String data, String transformer, String args) throws Exception {
        return run("view", file("<screen id='/t3'><model class='com.ec.eccommon.genericmodel.model.web.GenericDaoModel'>"
                + data + "<arg name='transform' value='com.ec.frmw.co.screens.model.web." + transformer + "'>" + args
                + "</arg></model></screen>"));
    }

    @Test
    public void insertRoleSavesAndAttributeTableShowsIt() throws Exception {
        String out = saveRoles(String.format(ROLE, "A1", "Admin") + String.format(ROLE, "A2", "Viewer"));
        assertTrue(out, out.contains("InsertRoleBusinessAction: status 0") && out.contains("committed"));
        out = run("view", "/dao/roles.xml", "RetrieveArgs.APP_ID=T3");
        // Role rows are listed under the composite id ROLE_ID$APP_ID, so A1 in T3 appears as
        // A1$T3.
        assertTrue(out, out.contains("<id>A1$T3</id>") && out.contains("<id>A2$T3</id>"));
        assertTrue(out, out.contains("name=\"ROLE_NAME\" datatype=\"STRING\" viewlabel=\"Role name\""));
        out = run("view", "/dao/role_attributes.xml", "RetrieveArgs.APP_ID=T3", "RetrieveArgs.ROLE_ID=A2");
        assertTrue(out, out.contains("datavalue=\"Viewer\"") && out.contains("datavalue=\"Role name\""));
        // The attribute view for one role shows values and labels but leaves out the ROLE_ID key.
        assertFalse(out, out.contains("ROLE_ID"));
    }

    @Test
    public void failingSaveIsStatus2WithTheDatabaseMessageAndRollsBack() throws Exception {
        saveRoles(String.format(ROLE, "F1", "First"));
        // F2 is valid but F1 already exists, so the whole save fails as status 2 and is rolled
        // back; F2 must not be stored either, so the batch is one transaction.
        String out = saveRoles(String.format(ROLE, "F2", "Second") + String.format(ROLE, "F1", "Again"));
        assertTrue(out, out.contains("status 2: Unique index or primary key violation") && out.contains("rolled back"));
        assertNull(query("select role_id from t_basis_role where role_id = 'F2'"));
    }

    @Test
    public void modifyAndRemoveFindRowsByCompositeId() throws Exception {
        saveRoles(String.format(ROLE, "K1", "One") + String.format(ROLE, "K2", "Two"));
        // One save both modifies K1 and removes K2, each found by its composite id.
        String out = saveRoles("<object name='T_BASIS_ROLE' status='modify'><id>K1$T3</id>"
                + "<property name='ROLE_NAME' datavalue='Uno' status='modify'/></object>"
                + "<object name='T_BASIS_ROLE' status='remove'><id>K2$T3</id></object>");
        assertTrue(out, out.contains("status 0"));
        assertEquals("Uno", query("select role_name from t_basis_role where role_id = 'K1'"));
        assertNull(query("select role_id from t_basis_role where role_id = 'K2'"));
        // Modifying an id with no row gives status 2 with the class and id in the message.
        out = saveRoles("<object name='T_BASIS_ROLE' status='modify'><id>K9$T3</id>"
                + "<property name='ROLE_NAME' datavalue='x' status='modify'/></object>");
        assertTrue(out, out.contains("status 2: No T_BASIS_ROLE object with id K9$T3"));
    }

    @Test
    public void translationsAreSavedAndListed() throws Exception {
        String event = "<data><object name='ST' status='create'><property name='SOURCE' datavalue='Save'/>"
                + "<property name='LANGUAGE_ID' datavalue='t3'/><property name='TARGET' datavalue='Lagre'/></object>"
                + "<object name='ST' status='create'><property name='SOURCE' datavalue='Delete'/>"
                + "<property name='LANGUAGE_ID' datavalue='t3'/><property name='TARGET' datavalue='Slett'/></object></data>";
        String out = run("action", "/dao/translations.xml", "save", file(event));
        assertTrue(out, out.contains("SaveSourceTargetBusinessAction: status 0"));
        // The nav argument filters with a LIKE pattern: Del% matches only Delete, so Lagre must
        // not appear.
        out = run("view", "/dao/translations.xml", "RetrieveArgs.LANGUAGE_ID=t3", "RetrieveArgs.nav.SOURCE=Del%");
        assertTrue(out, out.contains("datavalue=\"Slett\"") && !out.contains("Lagre"));
        String id = query("select source_id from t_basis_language_source where source = 'Delete'");
        // The modify finds the translation by the SOURCE_ID read back from the database together
        // with the language.
        out = run("action", "/dao/translations.xml", "save", file("<data><object name='ST' status='modify'>"
                + "<property name='SOURCE_ID' datavalue='" + id + "'/><property name='LANGUAGE_ID' datavalue='t3'/>"
                + "<property name='TARGET' datavalue='Fjern'/></object></data>"));
        assertTrue(out, out.contains("status 0"));
        out = run("view", "/dao/translations.xml", "RetrieveArgs.LANGUAGE_ID=t3", "RetrieveArgs.nav.TARGET=Fjern");
        // Listed translations have the id source_id$language.
        assertTrue(out, out.contains("<id>" + id + "$t3</id>"));
        // A SOURCE_ID that is not a number is refused with status 2, naming the bad value.
        out = run("action", "/dao/translations.xml", "save", file("<data><object name='ST' status='modify'><property name='SOURCE_ID'"
                + " datavalue='x'/><property name='LANGUAGE_ID' datavalue='t3'/><property name='TARGET' datavalue='y'/></object></data>"));
        assertTrue(out, out.contains("status 2: Invalid value 'x' for SOURCE_ID"));
    }

    @Test
    public void classAttributeTransformerListsNumberProperties() throws Exception {
        String out = transform("<arg name='daoQueryXml' value='/dao/source_query.xml'/>"
                + "<arg name='xmlMerge' value='/dao/source_layout.xml'/>", "ClassAttributeTransformer",
                "<arg name='ADDITIONAL_FIELDS' value='dataunit'/>");
        assertTrue(out, out.contains("<class name=\"LANGUAGE_SOURCE_ATTRIBUTES\">"));
        // The transformer's output class must list SOURCE_ID with its label and the extra count
        // field, but not SOURCE.
        assertTrue(out, out.contains("datavalue=\"SOURCE_ID\"") && out.contains("datavalue=\"Source no\"")
                && out.contains("datavalue=\"count\"") && !out.contains("datavalue=\"SOURCE\""));
    }

    @Test
    public void objectAttributesTransformerLaysOutTheClassOrRefusesWithoutContext() throws Exception {
        String data = "<arg name='daoQueryXml' value='/dao/role_query.xml'/>";
        // With context insert, the role class is laid out as labels with view group, row and
        // column.
        String out = transform(data, "ObjectAttributesTransformer", "<arg name='context' value='insert'/>");
        assertTrue(out, out.contains("<label name=\"ROLE_NAME\" viewgroup=\"1\" viewrow=\"3\" viewcol=\"1\"/>"));
        try {
            // Without a context argument, the view must throw ViewEventException with this exact
            // message; fail() catches the case where it does not.
            transform(data, "ObjectAttributesTransformer", "");
            fail();
        } catch (ViewEventException e) {
            assertEquals("context argument not found or not correct", e.getMessage());
        }
    }

    @Test
    public void layoutTransformersRewriteTheParameterDocument() throws Exception {
        String data = "<arg name='xmlMerge' value='/dao/parameters.xml'/>";
        // All three transformers read the same parameter document, and each is checked by one
        // attribute pattern it writes.
        String out = transform(data, "ObjectFormToClassTransformer", "");
        assertTrue(out, out.contains("<label name=\"MANDATORY_IND\" viewgroup=\"1\" viewrow=\"4\" viewcol=\"1\""));
        out = transform(data, "ParameterValueTransformer", "");
        assertTrue(out, out.contains("name=\"PARAMETER_VALUE\" datavalue=\"3\" viewgroup=\"1\" viewrow=\"2\" viewcol=\"2\" datarequired=\"true\" datatype=\"NUMBER\""));
        out = transform(data, "CreateObjectVersionTransformer", "");
        assertTrue(out, out.contains("name=\"DAYTIME\" datavalue=\"\""));
    }

    @Test
    public void distinctTransformerDropsRepeatedRows() throws Exception {
        // D1 and D2 share the ROLE_NAME Same, so de-duplicating on ROLE_NAME keeps D1, drops D2
        // and keeps D3.
        saveRoles(String.format(ROLE, "D1", "Same") + String.format(ROLE, "D2", "Same") + String.format(ROLE, "D3", "Other"));
        String out = transform("<arg name='daoQueryXml' value='/dao/role_query.xml'><arg name='$APP_ID' value='T3'/><arg name='$ROLE_ID' value=''/></arg>",
                "DistinctTransformer", "<arg name='a' value='ROLE_NAME'/>");
        assertTrue(out, out.contains("D1$T3") && !out.contains("D2$T3") && out.contains("D3$T3"));
    }

    @Test
    public void classMetaDataIsCachedUntilClearEJBCacheFlushesIt() throws Exception {
        saveRoles(String.format(ROLE, "C1", "Cached"));
        // MERGE ... KEY is an upsert, so a rerun does not fail; at first only ROLE_ID is mapped
        // for T3_ROLE, as the key.
        sql("MERGE INTO dao_meta (class_name, property_name, source_name, is_key) KEY (class_name, property_name)"
                + " VALUES ('T3_ROLE', 'ROLE_ID', 't_basis_role', 'Y')");
        String view = file("<screen id='/t3'><model class='com.ec.eccommon.genericmodel.model.web.GenericDaoModel'>"
                + "<arg name='daoQueryXml' value='" + file("<data><class name='T3_ROLE'/></data>") + "'/></model>"
                + "<action name='clear'><businessaction class='com.ec.frmw.co.screens.model.ejb.ClearEJBCache'>"
                + "<arg name='ELEMENT_NAME' value='T3_ROLE'/></businessaction></action></screen>");
        // With only the key mapped, no ROLE_NAME value is shown.
        assertFalse(run("view", view).contains("datavalue=\"Cached\""));
        sql("MERGE INTO dao_meta (class_name, property_name, source_name) KEY (class_name, property_name)"
                + " VALUES ('T3_ROLE', 'ROLE_NAME', 't_basis_role')");
        // The newly mapped ROLE_NAME is still missing, because the class metadata was cached by
        // the first view.
        assertFalse(run("view", view).contains("datavalue=\"Cached\""));
        // The clear action runs ClearEJBCache for T3_ROLE, after which the next view rereads the
        // metadata and shows the name.
        assertTrue(run("action", view, "clear", file("<data/>")).contains("ClearEJBCache: status 0"));
        assertTrue(run("view", view).contains("datavalue=\"Cached\""));
    }
}
