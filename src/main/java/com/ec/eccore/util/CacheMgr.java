package com.ec.eccore.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named caches of loaded objects, keyed within each cache. A null key finds nothing.
 */
public class CacheMgr {

    private static final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<String, Map<Object, Object>>();

    public static Object get(String cacheName, Object key) {
        return key == null ? null : cache(cacheName).get(key);
    }

    public static void put(String cacheName, Object key, Object value) {
        cache(cacheName).put(key, value);
    }

    /** Drops every entry of the cache. */
    public static void flush(String cacheName) {
        cache(cacheName).clear();
    }

    /** Drops one entry of the cache. */
    public static void flush(String cacheName, Object key) {
        if (key != null) {
            cache(cacheName).remove(key);
        }
    }

    private static Map<Object, Object> cache(String cacheName) {
        return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<Object, Object>());
    }
}
