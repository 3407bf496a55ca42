/*
 * Wraps a synchronized HashMap. get returns null both for a missing key and for a stored null, so
 * callers cannot tell the two apart.
 */
package com.lf.lfbase.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 进程内对象缓存: 线程安全, 允许 null 值.
 */
public final class ObjectCache {
    private final Map map = Collections.synchronizedMap(new HashMap());

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public void clear() {
        map.clear();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}
