package com.lf.lfbase.common;

import java.util.ArrayList;

/**
 * 列表的一列: xt_list_item 的一行 (或 xt_list_keyword_item 的关键字列), 字符串字段缺省为 "".
 */
public class ColumnDef {
    public String columnName = ""; // 表名.列名
    public String fieldName = ""; // table_col_name 列名; "count_row" 为计数
    public String tableAlias = ""; // table_name 表名, 也是输出列名 <表名>_<列名> 的前缀
    public String title = ""; // item_title 列标题
    public String isKey = ""; // is_primary_key "1" 为主键列
    public String hidden = ""; // is_hidden "1" 不显示
    public String codeType = ""; // item_option_id 代码表
    public String dataType = ""; // item_data_type 7 按年, 8 按季, 9 按月分组, 3 日期
    public String sumFlag = ""; // is_required_sum "1" 合计

    ColumnDef(String table, String field) {
        tableAlias = table;
        fieldName = field;
        // columnName is always table.field, e.g. "t" and "qty" give "t.qty".
        columnName = table + "." + field;
    }

    /** 只留下 fieldNames 中的列, 按其顺序, 主键列总在最前; fieldNames 为空时不变 */
    public static void applyFields(ArrayList columns, String[] fieldNames) {
        if (fieldNames == null || fieldNames.length == 0)
            return;
        ArrayList kept = new ArrayList();
        // Key columns are kept first, even when fieldNames does not list them.
        for (int i = 0; i < columns.size(); i++) {
            if (((ColumnDef) columns.get(i)).isKey.equals("1"))
                kept.add(columns.get(i));
        }
        for (int j = 0; j < fieldNames.length; j++) {
            for (int i = 0; i < columns.size(); i++) {
                ColumnDef c = (ColumnDef) columns.get(i);
                // Matching ignores case and surrounding spaces. A column is added only once, even
                // if it is listed twice or is already kept as a key. Columns from different tables
                // with the same field name all match.
                if (c.fieldName.equalsIgnoreCase(fieldNames[j].trim()) && !kept.contains(c))
                    kept.add(c);
            }
        }
        columns.clear();
        columns.addAll(kept);
    }
}
