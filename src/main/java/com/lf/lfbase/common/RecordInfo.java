/*
 * Gathers request parameters whose names start with prefix, except modul_id, into one query string
 * for related pages.
 */
package com.lf.lfbase.common;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * 记录页面带到相关页面的参数.
 */
public final class RecordInfo {

    /** 请求中名称以 prefix 开头的参数 (modul_id 除外), 如 "a=1&b=2" */
    public static String getExtraParams(HttpServletRequest request, String prefix) {
        String result = "";
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name.startsWith(prefix) && !name.equals("modul_id"))
                result += (result.length() == 0 ? "" : "&") + name + "=" + request.getParameter(name);
        }
        return result;
    }
}
