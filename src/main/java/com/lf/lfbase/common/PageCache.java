/*
 * One static ObjectCache sits behind this class, reachable only through clear().
 */
package com.lf.lfbase.common;

/** 页面缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class PageCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
