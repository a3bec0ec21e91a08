package com.ec.frmw.systemmessage;

/**
 * The key of a system message: its number (the database configuration's key is not kept).
 */
public class SystemMessagePK {

    private final Integer messageNo;

    public SystemMessagePK(Integer messageNo, String configKey) {
        this.messageNo = messageNo;
    }

    public Integer getMessageNo() {
        return messageNo;
    }
}
