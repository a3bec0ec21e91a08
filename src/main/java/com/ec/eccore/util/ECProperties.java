package com.ec.eccore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings: {@code ec.properties} on the class path; a system property of the same
 * name wins.
 */
public class ECProperties {

    private static Properties properties;

    public static synchronized String get(String key) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = ECProperties.class.getResourceAsStream("/ec.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read ec.properties", e);
            }
        }
        return System.getProperty(key, properties.getProperty(key));
    }
}
