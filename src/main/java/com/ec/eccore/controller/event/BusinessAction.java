package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import java.sql.Connection;

/**
 * One step of a user action: initialised with the user event, then executed on the framework's
 * transactional connection. The result is a {@link UserEventResponse}.
 */
public interface BusinessAction {

    void init(UserEvent userEvent) throws UnableToMakeBusinessAction;

    Object execute(Connection conn) throws BusinessActionExecuteException;
}
