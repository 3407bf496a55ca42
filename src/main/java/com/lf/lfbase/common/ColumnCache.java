/*
 * Holds a column cache whose only operation in this class is clear.
 */
package com.lf.lfbase.common;

/** 列缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class ColumnCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
