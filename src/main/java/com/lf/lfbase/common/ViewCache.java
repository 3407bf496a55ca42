/*
 * Holds a static view cache whose only operation here is clear.
 */
package com.lf.lfbase.common;

/** 视图缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class ViewCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
