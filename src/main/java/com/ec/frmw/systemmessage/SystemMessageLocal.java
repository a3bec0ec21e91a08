package com.ec.frmw.systemmessage;

import java.util.HashMap;

/**
 * A system message: found by its number, then read and changed through its fields. The role
 * methods persist at once; field changes are written by {@link #updateSystemMessage()}.
 */
public interface SystemMessageLocal {

    /** Loads the message; a message that does not exist is an EJBException. */
    void findByPrimaryKey(Integer messageNo);

    String getMessageNo();

    String getSubject();

    String getMessage();

    String getLastUpdatedDate();

    String getExpireDate();

    String getPostDate();

    String getAckCount();

    String getMsgType();

    String getPriority();

    void setMessage(String message);

    void setSubject(String subject);

    void setMsgType(String msgType);

    void setPriority(String priority);

    void setExpireDate(String expireDate);

    void setPostDate(String postDate);

    void updateSystemMessage();

    void deleteSystemMessage();

    /** The message's roles, keyed {@code ROLE@applAPP}, with the role names as values. */
    HashMap getRoles();

    void addRole(String roleAppId, String roleName);

    void updateRole(String fromRoleAppId, String toRoleAppId, String roleName);

    void removeRole(String roleAppId);
}
