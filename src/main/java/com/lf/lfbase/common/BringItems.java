/*
 * Maps popup form items to their database columns, caching per "table.item" key while
 * AppConfig.defaultFlag is "1". It also builds the column list that a popup list brings back,
 * always ending with or already containing "id id".
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 弹出窗口带回的项目: 带回的列, 表单项目对应的字段.
 */
public final class BringItems {
    /** 表名.项目名 -> 字段名 */
    private static ObjectCache cache = new ObjectCache();

    /** 表 tableName 的表单项目 fieldName 对应的字段 (xt_bill_area_item.colume_name); 没有此项目时为 fieldName */
    public static String qualify(String tableName, String fieldName) {
        String key = tableName + "." + fieldName;
        String column = (String) cache.get(key);
        if (column == null || !AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            String[] v = DbQuery.query("select i.colume_name from xt_bill_area_item i, xt_bill_area a"
                    + " where a.id=i.area_id and a.table_name=? and i.item_name=? and i.colume_name<>''", tableName, fieldName);
            // With no matching row, the item name itself is used and cached as well.
            column = v.length == 0 ? fieldName : v[0];
            cache.put(key, column);
        }
        return column;
    }

    /** 弹出列表每行带回的列: bringinitems (选项表的列, 逗号分隔), 再加上主键 "id id" */
    public static String resolve(HttpServletRequest request, String bringinitems) {
        String items = StringUtil.normalize(bringinitems).trim();
        // Commas on both sides make this a whole-entry match: "a,id id" matches, but "a,id idx"
        // does not.
        if (("," + items + ",").indexOf(",id id,") >= 0)
            return items;
        // Empty input gives just "id id", and "code,name" gives "code,name,id id".
        return items.length() == 0 ? "id id" : items + ",id id";
    }

    public static void clear() {
        cache.clear();
    }
}
