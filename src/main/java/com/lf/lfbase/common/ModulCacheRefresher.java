/*
 * Holds one static ObjectCache; its only public method clears every entry.
 */
package com.lf.lfbase.common;

/** 模块缓存的刷新 (TableCacheRefresher.clearAllCaches 清空) */
public final class ModulCacheRefresher {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
