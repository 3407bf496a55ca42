/*
 * Holds one static ObjectCache; clear() wipes its entries in one call.
 */
package com.lf.lfbase.common;

/** 查询缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class SearchCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
