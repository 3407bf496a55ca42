/*
 * Holds a private static ObjectCache; clear() empties all of its entries.
 */
package com.lf.lfbase.common;

/** 导出缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class ExportCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
