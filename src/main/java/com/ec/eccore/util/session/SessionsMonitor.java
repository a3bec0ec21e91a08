/*
 * Keeps one shared instance holding a concurrent map of open-session counts per full user name.
 * Each creation adds one, each destruction subtracts one, and an entry is dropped instead of
 * reaching zero, so a key is present only while its count is at least one.
 */
package com.ec.eccore.util.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open sessions of the running program, counted by full user name ({@code user@system}).
 */
public class SessionsMonitor {

    private static final SessionsMonitor instance = new SessionsMonitor();

    private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();

    public static SessionsMonitor getInstance() {
        return instance;
    }

    public void sessionCreated(String fullUserName) {
        sessions.merge(fullUserName, 1, Integer::sum);
    }

    public void sessionDestroyed(String fullUserName) {
        // Returning null removes the key; a name with no entry is left alone.
        sessions.computeIfPresent(fullUserName, (name, count) -> count > 1 ? count - 1 : null);
    }

    public boolean isLoggedIn(String fullUserName) {
        return sessions.containsKey(fullUserName);
    }
}
