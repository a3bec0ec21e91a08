package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Base of the business actions: keeps the user event and the action's own {@code <arg>}
 * configuration.
 */
public abstract class AbstractBusinessAction implements BusinessAction {

    protected Logger log = Logger.getLogger(getClass());
    protected Category cat = log;
    protected UserEvent userEvent;
    /** The {@code <businessaction>} element of this action, holding its {@code <arg>}s. */
    protected Element screenArgXML;

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.userEvent = userEvent;
    }

    public UserEvent getUserEvent() {
        return userEvent;
    }

    public Logger getLogger() {
        return log;
    }

    public void setScreenArgXML(Element screenArgXML) {
        this.screenArgXML = screenArgXML;
    }
}
