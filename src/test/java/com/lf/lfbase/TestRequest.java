package com.lf.lfbase;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 测试用请求: 参数成对给出; 会话中的 userInfo 为用户 u1 (账号 admin, 部门 001, 地址 127.0.0.1).
 */
public final class TestRequest {

    public static HttpServletRequest of(String... params) {
        final HashMap<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2)
            p.put(params[i], params[i + 1]);
        ClassLoader cl = TestRequest.class.getClassLoader();
        final Object session = Proxy.newProxyInstance(cl, new Class[] { HttpSession.class },
                (o, m, a) -> m.getName().equals("getAttribute") ? new String[] { "u1", "admin", "001", "127.0.0.1" } : null);
        return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class[] { HttpServletRequest.class },
                (o, m, a) -> m.getName().equals("getParameter") ? p.get(a[0]) : m.getName().equals("getSession") ? session : null);
    }
}
