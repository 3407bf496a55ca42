package com.lf.lfbase.common;

/** 列表缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class ListCache {
    private static ObjectCache cache = new ObjectCache();

    /**
     * Drops every entry at once; ObjectCache has no way to remove a single key.
     */
    public static void clear() {
        cache.clear();
    }
}
