package com.ec.eccore.controller.event;

/**
 * The result of a business action: status 0 ok, 1 warning, 2 error, with a text.
 */
public class UserEventResponse {

    private int statusCode;
    private String text;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
