package com.ec.eccore.controller.event;

import java.security.Principal;
import java.util.Map;

/**
 * A request to show a screen: its id, the request parameters and the user.
 */
public class ViewEvent {

    private final String viewId;
    protected final Map<String, String> parameters;
    private final Principal principal;

    public ViewEvent(String viewId, Map<String, String> parameters, Principal principal) {
        this.viewId = viewId;
        this.parameters = parameters;
        this.principal = principal;
    }

    /** The request parameter, or null when absent. */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    public String getViewID() {
        return viewId;
    }

    public Principal getUserPrincipal() {
        return principal;
    }
}
