/*
 * Holds one static ObjectCache that clearCache empties on demand.
 */
package com.lf.lfbase.common;

public final class ItemCache
{
    private static ObjectCache cache = new ObjectCache();


    public static void clearCache()
    {
        cache.clear();
    }

}
