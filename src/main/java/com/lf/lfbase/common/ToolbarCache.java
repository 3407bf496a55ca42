/*
 * Holds a static toolbar cache whose only operation here is clear.
 */
package com.lf.lfbase.common;

/** 工具栏缓存 (TableCacheRefresher.clearAllCaches 清空) */
public final class ToolbarCache {
    private static ObjectCache cache = new ObjectCache();

    public static void clear() {
        cache.clear();
    }
}
