/*
 * A private static ObjectCache whose entries clear() drops all at once.
 */
package com.lf.lfbase.common;

/** 设置缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class SettingCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
