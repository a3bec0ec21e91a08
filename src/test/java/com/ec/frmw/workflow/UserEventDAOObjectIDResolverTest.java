/*
 * This test checks addObjectIdParameters. The method copies the key of each object in a
 * UserEvent's data into a parameter named obj.N.id.OBJECT_ID, where N counts the objects from 1.
 * It refuses an id whose '$'-separated parts don't match the class's key.
 */
package com.ec.frmw.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.EcTestCase;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.ActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.workflow.screens.model.ejb.UserEventDAOObjectIDResolver;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class UserEventDAOObjectIDResolverTest extends EcTestCase {

    /**
     * Builds a UserEvent for the tasks screen with user ECADMIN and a 'save' action config around
     * the given data and parameters.
     */
    private static UserEvent event(String data, Map<String, String> parameters) throws Exception {
        return new UserEvent("/workflow/tasks", DocumentHelper.parseText(data), parameters, () -> "ECADMIN",
                new ActionConfig(DocumentHelper.parseText("<action name=\"save\"/>").getRootElement()));
    }

    @Test
    public void addsEachObjectsKeyAsParameterAndRefusesAMismatchedId() throws Exception {
        // A parameter preset for object 2, so the test can check that an existing value is kept.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("obj.2.id.OBJECT_ID", "KEPT");
        UserEvent userEvent = event("<data><class name=\"TASK_PROCESS\"/>"
                + "<object name=\"TASK_PROCESS\" status=\"modify\"><id>P1</id></object>"
                + "<object name=\"TASK_PROCESS\" status=\"modify\"><id>P2</id></object>"
                + "<object name=\"TASK_PROCESS\" status=\"create\"><id>P3</id></object>"
                + "<object name=\"TASK_PROCESS\" status=\"create\"><id></id></object></data>", parameters);

        // P1 and P3 are copied, which shows that a create with an id counts as well. Object 2
        // keeps KEPT rather than P2, and the fourth object's empty id adds no parameter.
        UserEventDAOObjectIDResolver.addObjectIdParameters(userEvent.getDocument(), userEvent);
        assertEquals("P1", userEvent.getParameter("obj.1.id.OBJECT_ID"));
        assertEquals("KEPT", userEvent.getParameter("obj.2.id.OBJECT_ID"));
        assertEquals("P3", userEvent.getParameter("obj.3.id.OBJECT_ID"));
        assertNull("an empty id has no key", userEvent.getParameter("obj.4.id.OBJECT_ID"));

        // 'P1$2026' splits into two id parts, while only OBJECT_ID is expected. The method
        // therefore throws UnableToMakeBusinessAction.
        userEvent = event("<data><class name=\"TASK_PROCESS\"/><object name=\"TASK_PROCESS\"><id>P1$2026</id></object></data>",
                new HashMap<String, String>());
        try {
            UserEventDAOObjectIDResolver.addObjectIdParameters(userEvent.getDocument(), userEvent);
            fail("two id parts for one key are refused");
        } catch (UnableToMakeBusinessAction e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Mismatch between ids defined on class"));
        }
    }
}
