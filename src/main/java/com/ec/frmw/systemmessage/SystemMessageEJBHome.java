package com.ec.frmw.systemmessage;

/**
 * Creates system messages; the message number is assigned on creation.
 */
public interface SystemMessageEJBHome {

    /** Stores a new message (dates as ISO text) and returns it. */
    SystemMessageLocal create(String message, String subject, String msgType, String priority, String expireDate,
            String postDate);
}
