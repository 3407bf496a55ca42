/*
 * Reads a form's record by key: one query for the main area, and one for the first sub area when
 * TableRelationCache gives a linking column. queryRows takes the key from request parameter id.
 * prepareRecord reads the same way and then loads any found row into the form.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 表单的记录数据: [0] 为主区各项目的值 (没有此记录时为空数组), [1] 为第一个明细区的行, 每行各项目的值.
 */
public final class GridHelper {

    /** 请求的记录 (参数 id) 的数据, 不装入表单 */
    public static String[][] queryRows(BillForm form, HttpServletRequest request) {
        return readRecord(form, form.mainArea.tableName, form.mainArea.keyField, request.getParameter("id"));
    }

    /** 读取表 table 中主键 keyField 为 id 的记录, 有此记录时装入表单 (BillForm.setData) */
    public static String[][] prepareRecord(BillForm form, String table, String keyField, String id) {
        String[][] rows = readRecord(form, table, keyField, id);
        if (rows[0].length > 0)
            form.setData(rows);
        return rows;
    }

    private static String[][] readRecord(BillForm form, String table, String keyField, String id) {
        String[] main = DbQuery.query("select " + columnList(form.mainArea) + " from " + table + " where " + keyField + "=?", id);
        String fk = form.subAreas.length == 0 ? "" : TableRelationCache.getRelatedColumn(table, form.subAreas[0].tableName);
        // With no main row or no relation, the result has a single element, so callers must check
        // its length before reading [1].
        if (main.length == 0 || StringUtil.isEmpty(fk))
            return new String[][] { main };
        BillArea sub = form.subAreas[0];
        // Sub rows are selected by the same id value, matched on the related column.
        return new String[][] { main, DbQuery.query("select " + columnList(sub) + " from " + sub.tableName + " where " + fk + "=?", id) };
    }

    /** 区域各项目的字段, 没有字段的项目为 '' */
    private static String columnList(BillArea area) {
        String list = "";
        for (int i = 0; i < area.items.length; i++)
            list += (i > 0 ? "," : "") + (StringUtil.isEmpty(area.items[i].columnName) ? "''" : area.items[i].columnName);
        // An area with no items still selects '' so the SQL stays valid.
        return list.length() == 0 ? "''" : list;
    }
}
