package com.ec.eccore.controller.event;

import java.security.Principal;
import java.util.Map;

import org.dom4j.Document;

/**
 * A user action on a screen: the data document, the request parameters, the state id and the
 * screen action whose business actions handle it.
 */
public class UserEvent extends ViewEvent {

    private final Document document;
    private final String stateId;
    private final ActionConfig action;

    public UserEvent(String stateId, Document document, Map<String, String> parameters, Principal principal,
            ActionConfig action) {
        super(stateId, parameters, principal);
        this.stateId = stateId;
        this.document = document;
        this.action = action;
    }

    public Document getDocument() {
        return document;
    }

    public String getStateID() {
        return stateId;
    }

    public ActionConfig getAction() {
        return action;
    }

    /** The live request parameters: a put here is seen by the business actions that follow. */
    public Map<String, String> getParmeters() {
        return parameters;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }
}
