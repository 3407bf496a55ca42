package com.lf.lfbase.common;

import com.lf.lfbase.messaging.StringUtil;

/**
 * 单据复制设置 (xt_bill_copy 的一行, select * 的 17 列).
 */
public class CopyInfo {
    /** 来源表, 多个以逗号分隔 (source_table) */
    public String tableNames;
    /** 目标表 (target_table) */
    public String targetTable;
    /** 来源取值表达式, 与 targetColumns 一一对应; 第一个以 "-1*" 开头表示红字 (source_cols) */
    public String[] fieldList;
    /** 目标表单的项目名 (target_cols) */
    public String[] targetColumns;
    /** 来源明细表, 逗号分隔 (source_sub_table) */
    public String joinTables;
    /** 来源明细取值表达式 (source_sub_cols) */
    public String[] joinFields;
    /** 目标明细项目名 (target_sub_cols) */
    public String[] joinColumns;
    /** 目标表单 (target_bill_id) */
    public String formName;
    /** 只读的主表项目, 逗号分隔 (readonly_cols) */
    public String readonlyItems;
    /** 只读的明细项目, 逗号分隔 (readonly_sub_cols) */
    public String readonlySubItems;
    /** 来源明细的过滤条件 (source_list_filter_sub) */
    public String extraFilter;

    /**
     * With this constructor every field stays null.
     */
    public CopyInfo() {
    }

    /**
     * Indexes are positions in xt_bill_copy's select *, so row needs at least 17 values. Columns 0
     * to 2, 8, 14 and 15 are not read.
     */
    public CopyInfo(String[] row) {
        tableNames = row[3];
        targetTable = row[4];
        // fieldList[i] supplies the value for targetColumns[i]. The two lists must stay the same
        // length and order.
        fieldList = StringUtil.split(row[5], ",");
        targetColumns = StringUtil.split(row[6], ",");
        joinTables = row[7];
        joinFields = StringUtil.split(row[9], ",");
        joinColumns = StringUtil.split(row[10], ",");
        formName = row[11];
        readonlyItems = row[12];
        readonlySubItems = row[13];
        extraFilter = row[16];
    }
}
