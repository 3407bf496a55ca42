/*
 * Resolves a field default rule: date keywords become parts of the current time text, user
 * keywords return the given department, id or IP, and other rules come back unchanged.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.messaging.StringUtil;

/**
 * 字段缺省值规则 (xt_tables_define.default_value) 的取值.
 */
public final class ValueFormatter {

    /** getdate 等关键字换成当前日期时间或给定用户的部门、编号、IP; 其他规则原样返回 */
    public static String format(String rule, String deptCode, String userId, String userIp) {
        String now = StringUtil.currentTime(); // yyyy-MM-dd HH:mm:ss
        switch (rule.trim().toLowerCase()) {
            // The slices rely on the yyyy-MM-dd HH:mm:ss layout: 0-10 is the date, 0-16 adds
            // HH:mm, and 11-16 is HH:mm alone.
            case "getdate": return now.substring(0, 10);
            case "getdatetime": return now.substring(0, 16);
            case "gettime": return now.substring(11, 16);
            case "getyear": return now.substring(0, 4);
            case "getyearmonth": return now.substring(0, 7);
            case "getmonth": return now.substring(5, 7);
            case "getuserbm": return deptCode;
            case "getuserid": return userId;
            case "getuserip": return userIp;
            default: return rule;
        }
    }
}
