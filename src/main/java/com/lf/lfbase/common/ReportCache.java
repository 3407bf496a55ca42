/*
 * A static ObjectCache whose single public operation, clear(), removes everything.
 */
package com.lf.lfbase.common;

/** 报表缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class ReportCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
