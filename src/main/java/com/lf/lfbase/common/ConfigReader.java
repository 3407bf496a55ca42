/*
 * Reads settings, letting a JVM system property with the same key override the properties file.
 * The file is loaded lazily into one shared Properties object, and clear or reload replaces it.
 */
package com.lf.lfbase.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置读取: lfbase.properties (src/main/resources); 同名的 JVM 系统属性优先.
 */
public final class ConfigReader {
    private static final String CONFIG_FILE = "/lfbase.properties";
    private static Properties props = null;

    /** 取配置值, 没有时返回 "" */
    public static synchronized String getValue(String key) {
        // System property values are returned untrimmed, while values from the file are trimmed.
        String value = System.getProperty(key);
        if (value != null)
            return value;
        if (props == null)
            reload();
        value = props.getProperty(key);
        return value == null ? "" : value.trim();
    }

    /** 重新读取配置文件 */
    public static synchronized void reload() {
        Properties p = new Properties();
        try (InputStream in = ConfigReader.class.getResourceAsStream(CONFIG_FILE)) {
            // A missing file leaves props empty, so any key not set as a system property returns
            // "".
            if (in != null)
                p.load(new java.io.InputStreamReader(in, "UTF-8"));
        } catch (java.io.IOException e) {
            // Read failures are rethrown unchecked, and props keeps its previous value.
            throw new RuntimeException(e.getMessage(), e);
        }
        // props is assigned only after a full load, so a failed reload keeps the old settings, or
        // keeps null and retries on the next getValue.
        props = p;
    }

    /** 清除缓存的配置, 下次读取时重新装载 */
    public static synchronized void clear() {
        props = null;
    }
}
