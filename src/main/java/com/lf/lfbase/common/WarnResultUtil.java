/*
 * Builds a where-clause that limits xt_warn_result to rows whose yh_id is the session user's id,
 * quote-escaped.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.messaging.StringUtil;

/**
 * 提醒结果 (xt_warn_result) 的列表.
 */
public final class WarnResultUtil {

    /** 只列出给当前用户的提醒 */
    public static String buildFilter(HttpServletRequest request) {
        return "xt_warn_result.yh_id='" + StringUtil.escapeSql(UserContext.fromRequest(request).userId) + "'";
    }
}
