/*
 * This test checks the approval versions model screen. For a task record reference it shows the
 * matching task_process row with read-only, labelled property metadata and ISO-formatted dates. It
 * keeps working after an extra dao_meta row is added. It refuses a user language preference that
 * contains quotes. Rows, metadata and the preference are all added inside the test and removed in
 * finally blocks, with cache flushes so the view sees each change.
 */
package com.ec.frmw.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.EcTestCase;
import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.view.web.ViewEventException;

import org.junit.Test;

public class ApprovalVersionsTest extends EcTestCase {

    /**
     * The third and fourth arguments select the task_process rows by RECORD_REF_ID. Only the first
     * extra argument is used, and it replaces the default user=APUSER.
     */
    private static String view(String screen, String recId, String... more) throws Exception {
        String[] args = { "view", screen, "RetrieveArgs.taskListDetail.RECORD_REF_ID=" + recId,
                "RetrieveArgs.taskListDetail.CLASS_NAME=TASK_PROCESS", more.length > 0 ? more[0] : "user=APUSER" };
        return run(args);
    }

    @Test
    public void showsTheApprovalVersionOfEachRecordAndRefusesABadLanguage() throws Exception {
        // Two versions whose record references are APR1 and APR2. Values are given by column
        // position.
        sql("INSERT INTO task_process VALUES ('APV1', DATE '2026-01-01', NULL, 'APR1', 'V', 2, 'Second', 'ANNA',"
                + " DATE '2026-02-03', 'U'), ('APV2', DATE '2026-01-05', NULL, 'APR2', 'A', 1, 'First', 'BO',"
                + " DATE '2026-02-04', 'O')");
        String screen = file("<screen id=\"/workflow/approval_versions\">"
                + "<model class=\"com.ec.frmw.workflow.screens.model.web.ApprovalVersions\"/></screen>");
        try {
            String out = view(screen, "APR1");
            assertTrue(out, out.contains("<property name=\"APPROVAL_STATE\" datatype=\"STRING\" vieweditable=\"false\""
                    + " viewlabel=\"Approval State\""));
            assertTrue(out, out.contains("<id>APV1</id>"));
            assertTrue(out, out.contains("<property name=\"REV_TEXT\" datavalue=\"Second\"/>"));
            assertTrue(out, out.contains("<property name=\"APPROVAL_DATE\" datavalue=\"2026-02-03T00:00:00\"/>"));
            // After the new metadata row is added, EntityBeanCache is flushed so that the next
            // view reads it.
            sql("INSERT INTO dao_meta (class_name, property_name, source_name, data_type, alias)"
                    + " VALUES ('TASK_PROCESS', 'APPROVED_ON', 'TASK_PROCESS', 'DATE', 'approval_date')");
            CacheMgr.flush("EntityBeanCache");
            out = view(screen, "APR2");
            assertTrue(out, out.contains("<id>APV2</id>"));
            assertTrue(out, out.contains("<property name=\"APPROVAL_BY\" datavalue=\"BO\"/>"));

            // Gives user APBAD a language value containing quotes and a || operator. The view must
            // throw ViewEventException with exactly this message, and the finally block removes
            // the value again.
            CustomiseProperty language = CustomiseMgr.getCustomiseView().getProperty(TextResourceHelper.LANGUAGE_PROPERTY_KEY);
            language.setValue("APBAD", "en'||'x");
            try {
                view(screen, "APR1", "user=APBAD");
                fail("a language code with quotes is refused");
            } catch (ViewEventException e) {
                assertEquals("'en'||'x' is not a valid language code.", e.getMessage());
            } finally {
                language.removeValue("APBAD");
            }
        } finally {
            // Removes the test's rows and metadata whether or not the assertions passed, then
            // flushes the cache so that later tests see no APPROVED_ON metadata.
            sql("DELETE FROM task_process WHERE object_id LIKE 'APV%'", "DELETE FROM dao_meta WHERE property_name = 'APPROVED_ON'");
            CacheMgr.flush("EntityBeanCache");
        }
    }
}
