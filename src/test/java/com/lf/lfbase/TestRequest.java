/*
 * Builds fake HttpServletRequest objects for tests out of java.lang.reflect.Proxy. Parameters come
 * from alternating name/value arguments, and getSession returns a proxy session whose getAttribute
 * reads a supplied map. The short form of of() supplies a default userInfo array and then calls
 * the map form.
 */
package com.lf.lfbase;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 测试用请求: 参数成对给出 (同名参数可多次出现), 会话属性取自 session; 客户端地址 10.0.0.9, 页面 /forum/index.jsp.
 */
public final class TestRequest {

    /** 会话中的 userInfo 为用户 u1 (账号 admin, 部门 001, 地址 127.0.0.1) */
    public static HttpServletRequest of(String... params) {
        // The session map here holds only userInfo, so getAttribute for any other key returns
        // null.
        return of(Collections.singletonMap("userInfo", new String[] { "u1", "admin", "001", "127.0.0.1" }), params);
    }

    public static HttpServletRequest of(final Map<String, ?> session, String... params) {
        final HashMap<String, String[]> p = new HashMap<String, String[]>();
        // Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name. A repeated name grows its array by one: bills=a then bills=b gives {a,
        // b}.
        for (int i = 0; i < params.length; i += 2) {
            String[] old = p.get(params[i]);
            String[] v = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
            v[v.length - 1] = params[i + 1];
            p.put(params[i], v);
        }
        ClassLoader cl = TestRequest.class.getClassLoader();
        // Every session method except getAttribute returns null.
        final Object s = Proxy.newProxyInstance(cl, new Class[] { HttpSession.class },
                (o, m, a) -> m.getName().equals("getAttribute") ? session.get(a[0]) : null);
        return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class[] { HttpServletRequest.class }, (o, m, a) -> {
            String name = m.getName();
            // The parameter map is consulted only for single-argument calls. getParameter returns
            // the first value and getParameterValues the whole array. Any method not named here
            // returns null.
            String[] v = a != null && a.length == 1 ? p.get(a[0]) : null;
            return name.equals("getSession") ? s : name.equals("getParameter") ? (v == null ? null : v[0])
                    : name.equals("getParameterValues") ? v : name.equals("getParameterNames") ? Collections.enumeration(p.keySet())
                    : name.equals("getRemoteAddr") ? "10.0.0.9" : name.equals("getRequestURI") ? "/forum/index.jsp" : null;
        });
    }
}
