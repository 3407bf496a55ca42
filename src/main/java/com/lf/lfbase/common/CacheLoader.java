/*
 * Refills the module-definition and table-relation caches after a cache clear.
 */
package com.lf.lfbase.common;

/**
 * 清空缓存后预先装入常用的缓存
 */
public final class CacheLoader {

    /** 装入模块定义与表间关系 */
    public static void preload() {
        BillDefineCache.ensureLoaded();
        TableRelationCache.getAllRelations();
    }
}
