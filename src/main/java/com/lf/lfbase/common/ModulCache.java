/*
 * A single static ObjectCache, exposed only through clear(), which empties it.
 */
package com.lf.lfbase.common;

/** 模块缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class ModulCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
