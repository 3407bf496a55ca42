/*
 * Checks a session user's rights against two per-group caches, one for module rights and one for
 * form-item rights, using the group IDs stored in the session attribute "userQxz". Both caches are
 * filled by load, which queries the database for one group at a time. A stored map is reused only
 * while AppConfig.defaultFlag is "1"; otherwise every lookup reloads it. hasAccess grants access
 * as soon as any group lists the module, while checkAccess merges item restrictions across all
 * groups. clear empties both caches, so the next lookup reads the database again.
 */
package com.lf.lfbase.common;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;

/**
 * 权限检查: 按会话中用户的权限组 (userQxz) 检查模块权限 (xt_qxz_qx) 和表单项目权限 (xt_qxz_item_qx).
 */
public final class AccessChecker {
    /** 权限组ID -> 该组有权限的模块ID */
    private static ObjectCache modulCache = new ObjectCache();
    /** 权限组ID -> (表名.项目名 -> noaccess/readonly) */
    private static ObjectCache itemCache = new ObjectCache();

    /** 当前用户的任一权限组有此模块的权限时为 true */
    public static boolean hasAccess(HttpServletRequest request, String modulId) {
        String[] groups = groupsOf(request);
        for (int i = 0; i < groups.length; i++) {
            // Keys are stored lower-cased, so the module ID is lower-cased before lookup. The
            // query selects modul_id twice so that the two-column load uses it as both key and
            // value.
            if (load(modulCache, groups[i], "select modul_id,modul_id from xt_qxz_qx where qxz_id=?", 2).containsKey(modulId.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * 表单项目的权限: "noaccess" 不可见, "readonly" 不可修改, "" 不受限.
     * 权限组的权限相加: 只要有一个组对此项目没有限制就不受限; 都有限制时, 有一个只读即为只读.
     */
    public static String checkAccess(HttpServletRequest request, String table, String fieldName, String columnName) {
        String[] groups = groupsOf(request);
        String result = "";
        for (int i = 0; i < groups.length; i++) {
            String qx = (String) load(itemCache, groups[i], "select table_name,item_name,qx from xt_qxz_item_qx where qxz_id=?", 3)
                    .get((table + "." + columnName).toLowerCase());
            // A group with no row for this item places no restriction on it, and one unrestricted
            // group lifts the limit for the user, so "" is returned at once.
            if (qx == null)
                return "";
            // Once "readonly" is seen it is kept. For example, groups giving noaccess, then
            // readonly, then noaccess yield readonly. With no groups the result stays "".
            if (!result.equals("readonly"))
                result = qx;
        }
        return result;
    }

    public static void clear() {
        modulCache.clear();
        itemCache.clear();
    }

    private static String[] groupsOf(HttpServletRequest request) {
        String[] groups = (String[]) request.getSession().getAttribute("userQxz");
        // A session without the attribute yields no groups, so hasAccess returns false and
        // checkAccess returns "".
        return groups == null ? new String[0] : groups;
    }

    /** 读取 (缓存) 一个权限组的权限: 每行前 cols-1 列以 "." 连接 (小写) 为键, 最后一列为值 */
    private static HashMap load(ObjectCache cache, String group, String sql, int cols) {
        HashMap map = (HashMap) cache.get(group);
        // When defaultFlag is not "1", the cached map is ignored and rebuilt on every call.
        if (map == null || !AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            map = new HashMap();
            String[] rows = DbQuery.query(sql, group);
            // Rows come back as one flat array with cols values per row. With cols 3, the row
            // (Bill, Amount, readonly) becomes key "bill.amount" mapped to "readonly". With cols
            // 2, the key is just the first column.
            for (int i = 0; i < rows.length; i += cols)
                map.put((cols == 3 ? rows[i] + "." + rows[i + 1] : rows[i]).toLowerCase(), rows[i + cols - 1]);
            cache.put(group, map);
        }
        return map;
    }
}
