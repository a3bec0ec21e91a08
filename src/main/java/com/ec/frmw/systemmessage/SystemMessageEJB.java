/*
 * Holds one system_message row in fields, each database call getting its own ConnectionFactory
 * connection. create takes a number from system_message_seq, inserts the row, and reloads it
 * through findByPrimaryKey. The setters change only the fields, and updateSystemMessage writes all
 * of them back at once. The role methods act directly on the system_message_role rows of the
 * current messageNo. Dates cross the database boundary as text in the ISO mask, through to_date
 * and to_char.
 */
package com.ec.frmw.systemmessage;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A system message and its roles, stored in {@code system_message} and
 * {@code system_message_role}. Each JNDI lookup of {@link #JNDI_APP_NAME} or
 * {@link #JNDI_LOCAL_HOME_NAME} gives a new instance, which holds the message it found or created.
 */
public class SystemMessageEJB implements SystemMessageLocal, SystemMessageEJBHome {

    public static final String JNDI_LOCAL_HOME_NAME = "SystemMessageEJBLocalHome";
    public static final String JNDI_APP_NAME = "SystemMessageEJB";

    private static final Logger log = Logger.getLogger(SystemMessageEJB.class);

    /**
     * Includes its own single quotes so it can be pasted into the SQL as a literal. The text looks
     * like year-month-day, then T, then hour:minute:second on a 24-hour clock.
     */
    private static final String ISO = "'YYYY-MM-DD\"T\"HH24:MI:SS'";
    /**
     * Joins role id and app id into one key: role "r1" of app "a1" gives "r1@appla1".
     */
    private static final String ROLE_APP = "@appl";

    /**
     * Stays null until create or findByPrimaryKey finds a row; the update and role methods bind
     * whatever it holds.
     */
    private Integer messageNo;
    private String subject;
    private String message;
    private String msgType;
    private String priority;
    private String postDate;
    private String expireDate;
    private String lastUpdatedDate;
    private String ackCount;

    /**
     * The argument order (message before subject, expireDate before postDate) differs from the
     * insert's column order; the binds below match them by name.
     */
    public SystemMessageLocal create(String message, String subject, String msgType, String priority,
            String expireDate, String postDate) {
        Integer newNo;
        // Resources open in order, so the sequence query runs when rs opens, before the insert;
        // they close in reverse order.
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement next = conn.prepareStatement("select system_message_seq.nextval from dual");
                ResultSet rs = next.executeQuery();
                PreparedStatement insert = conn.prepareStatement("insert into system_message (message_no, subject,"
                        + " message, msg_type, priority, expire_date, post_date, last_updated_date, ack_count)"
                        + " values (?, ?, ?, ?, ?, to_date(?, " + ISO + "), to_date(?, " + ISO + "), sysdate, 0)")) {
            // A sequence select from dual returns exactly one row.
            rs.next();
            newNo = rs.getInt(1);
            insert.setInt(1, newNo);
            insert.setString(2, subject);
            insert.setString(3, message);
            insert.setString(4, msgType);
            insert.setString(5, priority);
            insert.setString(6, expireDate);
            insert.setString(7, postDate);
            insert.executeUpdate();
        } catch (SQLException | NamingException e) {
            throw new EJBException("Cannot create system message", e);
        }
        log.debug("Created system message " + newNo);
        // Reloads so the fields hold the stored text, including the database-set last_updated_date
        // and ack_count of 0; the instance itself is returned as the local interface.
        findByPrimaryKey(newNo);
        return this;
    }

    public void findByPrimaryKey(Integer messageNo) {
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement ps = conn.prepareStatement("select subject, message, msg_type, priority,"
                        + " to_char(post_date, " + ISO + "), to_char(expire_date, " + ISO + "),"
                        + " to_char(last_updated_date, " + ISO + "), ack_count from system_message where message_no = ?")) {
            ps.setInt(1, messageNo);
            try (ResultSet rs = ps.executeQuery()) {
                // An EJBException is not caught by the SQLException or NamingException handler, so
                // it propagates as it is, leaving the fields unchanged.
                if (!rs.next()) {
                    throw new EJBException("No system message " + messageNo);
                }
                // Assigned only after a row is found, so a failed lookup keeps the previous state.
                this.messageNo = messageNo;
                subject = rs.getString(1);
                message = rs.getString(2);
                msgType = rs.getString(3);
                priority = rs.getString(4);
                postDate = rs.getString(5);
                expireDate = rs.getString(6);
                lastUpdatedDate = rs.getString(7);
                ackCount = rs.getString(8);
            }
        } catch (SQLException | NamingException e) {
            throw new EJBException("Cannot read system message " + messageNo, e);
        }
    }

    /**
     * Writes every field, changed or not. The database sets last_updated_date, while the
     * lastUpdatedDate field keeps its loaded text until findByPrimaryKey runs again.
     */
    public void updateSystemMessage() {
        execute("update system_message set subject = ?, message = ?, msg_type = ?, priority = ?,"
                + " expire_date = to_date(?, " + ISO + "), post_date = to_date(?, " + ISO + "),"
                + " last_updated_date = sysdate where message_no = ?",
                subject, message, msgType, priority, expireDate, postDate, messageNo);
    }

    public void deleteSystemMessage() {
        // The role rows are deleted before the message row they belong to; each delete runs on its
        // own connection.
        execute("delete from system_message_role where message_no = ?", messageNo);
        execute("delete from system_message where message_no = ?", messageNo);
    }

    public HashMap getRoles() {
        HashMap<String, String> roles = new HashMap<String, String>();
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "select role_id, app_id, role_name from system_message_role where message_no = ?")) {
            ps.setInt(1, messageNo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.put(rs.getString(1) + ROLE_APP + rs.getString(2), rs.getString(3));
                }
            }
        } catch (SQLException | NamingException e) {
            throw new EJBException("Cannot read roles of system message " + messageNo, e);
        }
        return roles;
    }

    public void addRole(String roleAppId, String roleName) {
        execute("insert into system_message_role (message_no, role_id, app_id, role_name) values (?, ?, ?, ?)",
                messageNo, roleOf(roleAppId), appOf(roleAppId), roleName);
    }

    /**
     * Finds the row by the old role and app ids and rewrites it with the new ones and the name.
     */
    public void updateRole(String fromRoleAppId, String toRoleAppId, String roleName) {
        execute("update system_message_role set role_id = ?, app_id = ?, role_name = ?"
                + " where message_no = ? and role_id = ? and app_id = ?",
                roleOf(toRoleAppId), appOf(toRoleAppId), roleName, messageNo, roleOf(fromRoleAppId),
                appOf(fromRoleAppId));
    }

    public void removeRole(String roleAppId) {
        execute("delete from system_message_role where message_no = ? and role_id = ? and app_id = ?",
                messageNo, roleOf(roleAppId), appOf(roleAppId));
    }

    private static String roleOf(String roleAppId) {
        // "r1@appla1" gives "r1"; the first "@appl" is the split point.
        return roleAppId.substring(0, roleAppId.indexOf(ROLE_APP));
    }

    private static String appOf(String roleAppId) {
        // "r1@appla1" gives "a1".
        return roleAppId.substring(roleAppId.indexOf(ROLE_APP) + ROLE_APP.length());
    }

    /**
     * Binds the values to the placeholders in order.
     */
    private void execute(String sql, Object... values) {
        try (Connection conn = ConnectionFactory.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException | NamingException e) {
            throw new EJBException("Cannot store system message " + messageNo + ": " + e.getMessage(), e);
        }
    }

    public String getMessageNo() {
        // Gives null before any message has been loaded.
        return messageNo == null ? null : messageNo.toString();
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getPostDate() {
        return postDate;
    }

    public String getAckCount() {
        return ackCount;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getPriority() {
        return priority;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }
}
