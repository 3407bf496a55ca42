/*
 * Keeps one static ObjectCache; clear() drops all entries stored in it.
 */
package com.lf.lfbase.common;

/** 打印模板缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class PrintCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
