package com.lf.lfbase.common;

/** 菜单缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class MenuCache {
    private static ObjectCache cache = new ObjectCache();

    /**
     * Drops every entry at once; ObjectCache has no way to remove a single key.
     */
    public static void clear() {
        cache.clear();
    }
}
