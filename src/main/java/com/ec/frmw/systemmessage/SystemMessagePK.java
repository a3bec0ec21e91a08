package com.ec.frmw.systemmessage;

/**
 * The key of a system message: its number within a database configuration.
 */
public class SystemMessagePK {

    private final Integer messageNo;
    private final String configKey;

    public SystemMessagePK(Integer messageNo, String configKey) {
        this.messageNo = messageNo;
        this.configKey = configKey;
    }

    public Integer getMessageNo() {
        return messageNo;
    }
}
