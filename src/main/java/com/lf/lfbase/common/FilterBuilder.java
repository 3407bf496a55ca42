/*
 * Builds the data-permission condition for a module from the user's permission groups and the
 * xt_qxz_qx rows; isColumnVisible separately asks AccessChecker about one column. Rows come back
 * flat, three values per row, ordered by data_qx descending. The first row that belongs to one of
 * the user's groups decides the scope, and later rows are not read.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 数据权限: 按用户权限组 (会话中的 userQxz) 对模块的数据范围 (xt_qxz_qx.data_qx) 生成查询条件.
 */
public final class FilterBuilder {
    /** 为 false 时列表不生成查询 */
    public static boolean enabled = true;

    /** 用户可以看到此列 (表单项目权限不是 noaccess) */
    public static boolean isColumnVisible(HttpServletRequest request, String table, String column) {
        return !AccessChecker.checkAccess(request, table, column, column).equalsIgnoreCase("noaccess");
    }

    /**
     * 模块的数据权限条件. 各权限组的范围相加, 取最大的 data_qx: 0 本人 (人员列), 1 所在部门, 2 指定部门 (data_tdbmsqx),
     * 3 所在部门及下级 (部门列), 4 全部. 没有权限设置, 范围为全部或没有相应的列时为 " 1=1 ".
     */
    public static String buildFilter(String[] deptColumns, String[] userColumns, String[] smallPicValues,
            String[] optionTableNullColNames, HttpServletRequest request, String modulId, String table) {
        String[] groups = (String[]) request.getSession().getAttribute("userQxz");
        String[] rows = DbQuery.query("select qxz_id,data_qx,data_tdbmsqx from xt_qxz_qx where modul_id=? order by data_qx desc", modulId);
        for (int i = 0; i < rows.length; i += 3) {
            if (StringUtil.indexOf(rows[i], groups) < 0)
                continue;
            UserContext user = UserContext.fromRequest(request);
            String scope = rows[i + 1];
            // Scope "0" tests the user columns against the user id; every other scope tests the
            // department columns.
            String[] cols = scope.equals("0") ? userColumns : deptColumns;
            String value = scope.equals("0") ? "='" + StringUtil.escapeSql(user.userId) + "'"
                    : scope.equals("1") ? "='" + StringUtil.escapeSql(user.deptCode) + "'"
                    : scope.equals("2") ? " in ('" + StringUtil.escapeSql(rows[i + 2]).replace(",", "','") + "')"
                    : " like '" + StringUtil.escapeSql(user.deptCode) + "%'";
            String condition = "";
            for (int j = 0; cols != null && j < cols.length; j++)
                condition += (j == 0 ? "" : " or ") + cols[j] + value;
            // The columns are OR-ed: columns a and b with scope 1 and department 001 give "
            // (a='001' or b='001') ". Scope 4, or no columns at all, adds no restriction.
            return scope.equals("4") || condition.length() == 0 ? " 1=1 " : " (" + condition + ") ";
        }
        // None of the user's groups has a row for this module, so nothing is restricted.
        return " 1=1 ";
    }
}
