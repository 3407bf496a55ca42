/*
 * Keeps a shared map from random tokens to HTTP sessions for mobile clients, and a lazily read
 * debug flag from configuration.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.ConfigReader;
import com.lf.lfbase.common.SharedStore;

import java.util.UUID;

import javax.servlet.http.HttpSession;

/**
 * 公共接口: 手机会话令牌存储, 调试状态.
 */
public final class Api {
    private static Boolean debugStatus = null;

    /** 生成令牌, 保存 令牌→会话, 返回令牌 */
    public static String getTokenAndSetStore(HttpSession session) {
        // A random UUID without hyphens gives 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        SharedStore.sharedMap.put(token, session);
        return token;
    }

    /** 令牌对应的会话, 没有返回 null */
    public static Object getObjFromStore(String token) {
        return token == null ? null : SharedStore.sharedMap.get(token);
    }

    public static void removeObjFromStore(String token) {
        if (token != null)
            SharedStore.sharedMap.remove(token);
    }

    /** 调试状态 (配置 debug=1) */
    public static boolean getDebugStatus() {
        // The flag is read once on first use; loadDebugStatus rereads it.
        if (debugStatus == null)
            loadDebugStatus();
        return debugStatus.booleanValue();
    }

    /** 重新读取调试状态 */
    public static void loadDebugStatus() {
        // Only the exact value 1 turns debug on; a missing or other value means off.
        debugStatus = Boolean.valueOf("1".equals(ConfigReader.getValue("debug")));
    }
}
