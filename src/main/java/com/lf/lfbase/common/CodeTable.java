/*
 * Reads a code table's definition from xt_option_source, runs a query over the named table, and
 * caches the resulting ListConfig per ID while AppConfig.defaultFlag is "1". The other methods
 * build on getListConfig. getCodes filters the codes by the user's department code, getCodeLabel
 * maps codes to names, and buildOptions turns the filtered list into option tags. clear drops the
 * cache so the next lookup queries again.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 代码表: xt_option_source 中的每行指明一个选项表及其编码列, 名称列和过滤条件.
 * 编码列表都是编码与名称相间的一维数组.
 */
public final class CodeTable {
    /** 代码表ID -> ListConfig */
    private static ObjectCache cache = new ObjectCache();

    /** 代码表的定义和全部编码; 没有此代码表时返回空的 ListConfig */
    public static ListConfig getListConfig(String codeTableId) {
        ListConfig lc = (ListConfig) cache.get(codeTableId);
        if (lc == null || !AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            lc = new ListConfig();
            String[] row = DbQuery.query("select name,table_name,value_col_name,title_col_name,filter,display_type,is_qx from xt_option_source where id=?", codeTableId);
            // An unknown ID still caches an empty ListConfig, so repeated lookups do not query
            // again while the cache is reused.
            if (row.length > 0) {
                lc.label = row[0];
                lc.type = row[5];
                lc.qxFlag = row[6];
                // The query selects the code column and then the name column, ordered by code,
                // which produces the flat code,name,code,name array.
                lc.items = DbQuery.query("select " + row[2] + "," + row[3] + " from " + row[1]
                        + (StringUtil.isEmpty(row[4]) ? "" : " where " + row[4]) + " order by " + row[2]);
            }
            cache.put(codeTableId, lc);
        }
        return lc;
    }

    /** 全部编码 */
    public static String[] getValues(String codeTableId) {
        return getListConfig(codeTableId).items;
    }

    /** 当前用户可用的编码: is_qx 为 "1" 的代码表只列出以用户部门编码开头的编码 */
    public static String[] getCodes(String codeTableId, HttpServletRequest request) {
        ListConfig lc = getListConfig(codeTableId);
        // Tables not marked "1" get the cached array itself, so callers must not modify it.
        if (!lc.qxFlag.equals("1"))
            return lc.items;
        String deptCode = UserContext.fromRequest(request).deptCode;
        ArrayList codes = new ArrayList();
        for (int i = 0; i + 1 < lc.items.length; i += 2) {
            // This is a prefix match: department code "01" keeps "01" and "0102" but not "02", and
            // an empty department code keeps every code.
            if (lc.items[i].startsWith(deptCode)) {
                codes.add(lc.items[i]);
                codes.add(lc.items[i + 1]);
            }
        }
        return (String[]) codes.toArray(new String[0]);
    }

    /** 编码的名称; 多选的编码以逗号分隔, 名称也以逗号分隔; 没有的编码原样返回 */
    public static String getCodeLabel(String codeTableId, String value) {
        ListConfig lc = getListConfig(codeTableId);
        String[] codes = StringUtil.split(value, ",");
        String result = "";
        for (int i = 0; i < codes.length; i++) {
            String label = lc.labelOf(codes[i]);
            // Codes without a name are kept as they are. For example, "1,9" where only 1 is named
            // "A" gives "A,9".
            result += (i > 0 ? "," : "") + (label == null ? codes[i] : label);
        }
        return result;
    }

    /** 下拉选项 HTML, 选中 selectedValue 中 (逗号分隔) 的编码 */
    public static String buildOptions(String codeTableId, String selectedValue, HttpServletRequest request) {
        String[] codes = getCodes(codeTableId, request);
        // Wrapping the value in commas makes matching whole-code: "1,12" selects 1 and 12, but it
        // does not select 2.
        String selected = "," + StringUtil.normalize(selectedValue) + ",";
        StringBuffer html = new StringBuffer();
        // Codes are read in pairs, and an odd trailing value is ignored.
        for (int i = 0; i + 1 < codes.length; i += 2) {
            html.append("<option value='" + codes[i] + "'" + (selected.indexOf("," + codes[i] + ",") >= 0 ? " selected" : "")
                    + ">" + codes[i + 1] + "</option>");
        }
        return html.toString();
    }

    /** 部门下拉选项, 选中请求参数 bm_id */
    public static String deptOptions(HttpServletRequest request) {
        return buildOptions("000", request.getParameter("bm_id"), request);
    }

    /** 部门名称 (代码表 000) */
    public static String getDeptName(String deptCode) {
        return getCodeLabel("000", deptCode);
    }

    /** 人员名称 (代码表 001) */
    public static String getUserName(String userId) {
        return getCodeLabel("001", userId);
    }

    /** 以此表为选项表的代码表是树形编码时为 true (按前缀匹配) */
    public static boolean isFuzzyCode(String table) {
        return DbQuery.query("select id from xt_option_source where table_name=? and display_type='2'", table).length > 0;
    }

    public static void clear() {
        cache.clear();
    }
}
