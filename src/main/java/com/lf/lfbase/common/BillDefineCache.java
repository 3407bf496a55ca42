/*
 * Caches module definitions read from xt_modul, each left-joined to the table of its display
 * form's main area (area_type '0'). ensureLoaded rebuilds the whole map unless it is already
 * filled and AppConfig.defaultFlag is "1". getModulDef calls ensureLoaded first, so callers need
 * no separate setup step. getTableName and normalizeKey go straight to the database or string
 * helpers and do not use the cache.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 模块与表单定义的缓存: 模块 (xt_modul) 及其表单 (xt_bills, xt_bill_area).
 */
public final class BillDefineCache {
    /** 模块ID -> ModulDef */
    private static ObjectCache moduls = new ObjectCache();

    /** 装入全部模块定义; AppConfig.defaultFlag 为 "1" 时只装入一次 */
    public static synchronized void ensureLoaded() {
        // Because the method is synchronized, two threads cannot clear and refill the map at the
        // same time.
        if (!moduls.isEmpty() && AppConfig.defaultFlag.equalsIgnoreCase("1"))
            return;
        moduls.clear();
        String[] v = DbQuery.query("select m.id,m.table_name,m.display_bill_id,m.link_addr,m.script_function,a.table_name,m.is_bill_item_qx"
                + " from xt_modul m left join xt_bill_area a on a.bill_id=m.display_bill_id and a.area_type='0'");
        // Each row has seven values. The i + 6 bound stops the loop before a partial trailing row.
        for (int i = 0; i + 6 < v.length; i += 7) {
            ModulDef md = new ModulDef();
            md.modulId = v[i];
            // A module with no table_name of its own takes the table of its form's main area,
            // which comes from the left join.
            md.tableKey = StringUtil.isEmpty(v[i + 1]) ? v[i + 5] : v[i + 1];
            md.formName = v[i + 2];
            md.url = v[i + 3];
            md.onClickScript = v[i + 4];
            md.itemRightFlag = v[i + 6];
            moduls.put(md.modulId, md);
        }
    }

    /** 模块定义; 没有此模块时为 null */
    public static ModulDef getModulDef(String modulId) {
        ensureLoaded();
        return (ModulDef) moduls.get(modulId);
    }

    /** 模块的表单; 没有此模块时为 "" */
    public static String getFormName(String modulId) {
        ModulDef md = getModulDef(modulId);
        return md == null ? "" : md.formName;
    }

    /** 请求的模块 (参数 modul_id) 的表单 */
    public static String getBillName(HttpServletRequest request) {
        return getFormName(request.getParameter("modul_id"));
    }

    /** 表单主区的表; 没有时为 "" */
    public static String getTableName(String formName) {
        String[] v = DbQuery.query("select table_name from xt_bill_area where bill_id=? and area_type='0'", formName);
        return v.length == 0 ? "" : v[0];
    }

    /** 单据名对应的 xt_bill_copy 的键 */
    public static String normalizeKey(String billName) {
        return StringUtil.normalize(billName).trim();
    }

    public static void clear() {
        moduls.clear();
    }
}
