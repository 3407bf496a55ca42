/*
 * Answers menu lookups by module id and by table name from two static maps filled from
 * xt_menu_tree left-joined to xt_modul. hasMenu and getModulIdByTable call load first. load
 * refills both maps whenever they are empty or AppConfig.defaultFlag is not "1". clear and refresh
 * empty the maps, so the next lookup reloads them.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 菜单与用户权限的刷新: 缓存菜单 (xt_menu_tree) 与模块, 表的对应; 权限改变后使权限缓存失效.
 */
public final class UserQxRefresher {
    /** 模块ID (小写) -> 指向它的菜单ID */
    private static ObjectCache modulMenus = new ObjectCache();
    /** 表名 (小写) -> 该表模块的第一个菜单ID */
    private static ObjectCache tableMenus = new ObjectCache();

    /** 装入菜单; AppConfig.defaultFlag 为 "1" 时只装入一次 */
    private static synchronized void load() {
        // With defaultFlag "1" a filled cache is kept; otherwise each lookup rereads the menus.
        if (!modulMenus.isEmpty() && AppConfig.defaultFlag.equalsIgnoreCase("1"))
            return;
        clear();
        String[] v = DbQuery.query("select a.id,a.modul_id,b.table_name from xt_menu_tree a left join xt_modul b on a.modul_id=b.id order by a.id");
        for (int i = 0; i + 2 < v.length; i += 3) {
            // Rows are ordered by menu id, so the smallest id wins for each lowercased key.
            if (modulMenus.get(v[i + 1].toLowerCase()) == null)
                modulMenus.put(v[i + 1].toLowerCase(), v[i]);
            // A module with no table name arrives as "" and is skipped.
            if (!StringUtil.isEmpty(v[i + 2]) && tableMenus.get(v[i + 2].toLowerCase()) == null)
                tableMenus.put(v[i + 2].toLowerCase(), v[i]);
        }
    }

    /** 已有菜单指向此模块 */
    public static boolean hasMenu(String modulId) {
        load();
        return modulMenus.get(modulId.toLowerCase()) != null;
    }

    /** 表的主功能模块的菜单ID (该表模块的菜单中编号最小的), 没有时为 "" */
    public static String getModulIdByTable(String tableName) {
        load();
        return StringUtil.normalize((String) tableMenus.get(tableName.toLowerCase()));
    }

    /** 菜单 menuId 将要改变: 重新读取菜单 */
    public static void refresh(String menuId) {
        clear();
    }

    /** 用户所在权限组的权限改变了: 用户下次访问时重新读取权限 (权限按权限组缓存) */
    public static void refreshUser(String userId) {
        AccessChecker.clear();
    }

    public static void clear() {
        modulMenus.clear();
        tableMenus.clear();
    }
}
