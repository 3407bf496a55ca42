/*
 * Wraps one static ObjectCache whose only exposed operation, clear(), drops every entry.
 */
package com.lf.lfbase.common;

/** 字典缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class DictCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
