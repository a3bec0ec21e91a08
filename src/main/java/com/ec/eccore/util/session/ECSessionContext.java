package com.ec.eccore.util.session;

import com.ec.eccore.util.ECProperties;

import java.security.Principal;

/**
 * The user of the current session and the name of this system.
 */
public class ECSessionContext {

    private static final ThreadLocal<String> sessionUser = new InheritableThreadLocal<String>();

    /** Sets the user of the current thread's session; null returns to the default user. */
    public static void setUserId(String userId) {
        sessionUser.set(userId);
    }

    public static String getSystemName() {
        return ECProperties.get("ec.system.name");
    }

    /** The current session user, or the default user of the settings. */
    public static String getUserId() {
        String userId = sessionUser.get();
        return userId != null ? userId : ECProperties.get("ec.default.user");
    }

    public static String getUserId(Principal principal) {
        return principal == null ? getUserId() : getUserId(principal.getName());
    }

    /** The name under which the user's sessions are known: {@code user@system}. */
    public static String getFullUserName(String userId) {
        return userId + "@" + getSystemName();
    }

    /** The user id of a principal name, which may be the full name {@code user@system}. */
    public static String getUserId(String principalName) {
        int at = principalName.lastIndexOf('@');
        return at < 0 ? principalName : principalName.substring(0, at);
    }
}
