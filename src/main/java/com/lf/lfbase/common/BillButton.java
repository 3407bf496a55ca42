/*
 * Decides whether a user may open a record by checking the record's department and owner against
 * the data scopes of the user's groups for the table's detail module. It also escapes a button
 * title for HTML.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 单据上的按钮与链接
 */
public final class BillButton {

    /**
     * 用户能否打开表中的记录: 记录的部门 (列 deptColumn) 与录入人 (列 ownerColumn)
     * 在用户的权限组对该表明细模块 (表名_detailModul) 的数据权限范围 (UserDataScope) 之内
     */
    public static boolean checkAvailable(String tableName, String recordId, String userId, String deptId,
                                         String[] roleIds, String deptColumn, String ownerColumn) {
        String[] v = DbQuery.query("select " + deptColumn + "," + ownerColumn + " from " + tableName + " where id=?", recordId);
        // A missing record returns fewer than two values, so access is refused.
        if (v.length < 2) {
            return false;
        }
        ArrayList scopes = UserDataScope.loadUserScopes(StringUtil.join(roleIds, ","), tableName + "_detailModul");
        // The department and owner values are wrapped in commas before scope filtering. Access is
        // granted only if the returned users contain userId.
        return UserDataScope.filterUsersByScope(scopes, "," + v[0] + ",", "," + v[1] + ",").contains(userId);
    }

    /** 按钮或链接的标题 (HTML 文本) */
    public static String label(String title) {
        return StringUtil.escapeValue(title);
    }
}
