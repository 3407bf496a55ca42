/*
 * Builds a new ListForm for a list template from three query results cached per template ID: the
 * xt_list row, its item rows and its keyword rows. The cache is reused only while
 * AppConfig.defaultFlag is "1". Each call creates a fresh ListForm and new ColumnDef objects, so
 * callers can change columns without altering the cache. The primary key and enabled flag come
 * from the table definition of the first listed table.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 由列表定义生成列表页; 定义 (xt_list, xt_list_item, xt_list_keyword_item) 缓存, 每次生成新的列表页.
 */
public final class BillModuleFactory {
    /** 列表ID -> {xt_list 行, xt_list_item 行, xt_list_keyword_item 行} */
    private static ObjectCache defines = new ObjectCache();

    /** 列表页 */
    public static ListForm loadForm(String template) {
        String[][] def = (String[][]) defines.get(template);
        if (def == null || !AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            // The three arrays are flat: def[0] holds one row of 6 values, def[1] holds 8 values
            // per item, and def[2] holds 2 values per keyword.
            def = new String[][] {
                    DbQuery.query("select table_names,qx_bm_cols,qx_ry_cols,filter,is_group,base_sql from xt_list where id=?", template),
                    DbQuery.query("select table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum"
                            + " from xt_list_item where list_id=? order by row_index", template),
                    DbQuery.query("select table_name,table_col_name from xt_list_keyword_item where list_id=?", template) };
            defines.put(template, def);
        }
        ListForm form = new ListForm();
        form.template = template;
        // The template must have a row in xt_list, because def[0] is indexed here without a length
        // check.
        form.tables = StringUtil.split(def[0][0], ",");
        form.deptColumns = StringUtil.split(def[0][1], ",");
        form.userColumns = StringUtil.split(def[0][2], ",");
        form.permissionFilter.text = def[0][3];
        form.isGroup = def[0][4];
        // A non-empty base_sql switches the list to a JoinSource carrying that SQL; otherwise
        // queryOptions keeps its default.
        if (!StringUtil.isEmpty(def[0][5])) {
            form.queryOptions = new JoinSource();
            form.queryOptions.baseSql = def[0][5];
        }
        String[] v = def[1];
        for (int i = 0; i < v.length; i += 8) {
            ColumnDef c = new ColumnDef(v[i], v[i + 1]);
            c.title = v[i + 2];
            c.isKey = v[i + 3];
            c.hidden = v[i + 4];
            c.codeType = v[i + 5];
            c.dataType = v[i + 6];
            c.sumFlag = v[i + 7];
            form.columns.add(c);
        }
        // Keyword rows are table and column pairs. For example, 6 values give 3 search columns.
        form.searchColumns = new ColumnDef[def[2].length / 2];
        for (int i = 0; i < form.searchColumns.length; i++)
            form.searchColumns[i] = new ColumnDef(def[2][i * 2], def[2][i * 2 + 1]);
        // Only the first table supplies primaryKey and enabledFlag.
        TableDefine td = TableDefCache.getTableDefine(form.tables[0]);
        form.primaryKey = td.getPrimaryKey();
        form.enabledFlag = td.enabledControl;
        return form;
    }

    public static void clear() {
        defines.clear();
    }
}
