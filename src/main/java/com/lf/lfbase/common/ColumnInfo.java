/*
 * Holds one field-definition row, with every string field starting as "" so that flags can be
 * compared with equals without a null check. load copies a 60-value row into the fields by fixed
 * position, so the order must match the query that produced the row. Adding or moving a column in
 * that query needs the same change in load. size is the one numeric field.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.messaging.StringUtil;

/**
 * 表字段定义: xt_tables_define 的一行 (见 TableDefine.loadTable), 字符串字段缺省为 "".
 */
public final class ColumnInfo {
    public String id = ""; // id
    public String tableName = ""; // table_name
    public String rowIndex = ""; // row_index
    public String columnName = ""; // colume_name
    public String displayName = ""; // display_name(或 user_define_name)
    public String columnType = ""; // colume_type: 2 小数, 3 日期, 4 文本, 6 整数
    public String defaultValue = ""; // default_value
    public String requiredFlag = ""; // is_required
    public String uniqueFlag = ""; // is_unique
    public String indexFlag = ""; // is_index
    public String primaryFlag = ""; // is_primary
    public String readonlyFlag = ""; // is_readonly
    public String hiddenFlag = ""; // is_hidden
    public String itemNoSourceId = ""; // item_no_source_id 编号来源
    public String itemOptionSourceId = ""; // item_option_source_id 代码表
    public String deptRightFlag = ""; // is_qx_bm
    public String personRightFlag = ""; // is_qx_ry
    public String formFlag = ""; // is_add
    public String detailFlag = ""; // is_detail
    public String listFlag = ""; // is_list
    public String listKeywordFlag = ""; // is_list_keyword_item
    public String listFilterFlag = ""; // is_list_filter
    public String listOrderFlag = ""; // is_list_order
    public String listOrderType = ""; // list_order_type
    public String enabled = ""; // enabled
    public String systemDefineFlag = ""; // xtdefaultdefine
    public String finalDefine = ""; // finaldefine
    public String multiColumnUnique = ""; // multicolumn_unique
    public String formItemType = ""; // bdxmlx 表单项目类型
    public String dateDemo = ""; // datedemo
    public String autoKeyword = ""; // autokeyword
    public String requiredSumFlag = ""; // is_required_sum
    public String uploadMainColName = ""; // upload_main_col_name
    public String uploadMainColTitle = ""; // upload_main_col_title
    public String uploadMainColType = ""; // upload_main_col_type
    /**
     * This is the only int field; load fills it from decimal_num through StringUtil.toInt.
     */
    public int size; // decimal_num 小数位数
    public String itemOptionSourceName = ""; // item_option_source_name 以&分隔的选项
    public String pinyinFlag = ""; // is_pyzj
    public String totalLineFlag = ""; // is_total_line
    public String colLine = ""; // col_line
    public String statisticFlag = ""; // sf_tjssfz
    public String printFlag = ""; // is_print
    public String autocompleteType = ""; // autocomplete_type
    public String defaultFilterFlag = ""; // is_default_filter
    public String defaultListFlag = ""; // is_default_list
    public String defaultCountFlag = ""; // is_default_count
    public String defaultCountHeaderFlag = ""; // is_default_count_header
    public String listValueTemplate = ""; // list_value_template
    public String detailValueTemplate = ""; // detail_value_template
    public String subDefaultFilterFlag = ""; // is_sub_default_filter
    public String subListFlag = ""; // is_sub_list
    public String itemTypeCode = ""; // sys_item_type
    public String allowApprovedModifyFlag = ""; // allow_shenhe_modify
    public String mobileAddFlag = ""; // is_add_m
    public String mobileUpdateFlag = ""; // is_update_m
    public String mobileDetailFlag = ""; // is_detail_m
    public String mobileListFlag = ""; // is_list_m
    public String allowRelationModifyFlag = ""; // allow_qguanlian_modify
    /**
     * These three flags are never set by load, so they stay "" unless code elsewhere assigns them.
     */
    public String summaryFlag = ""; // 汇总标志 (无对应列)
    public String importFlag = ""; // 导入标志 (无对应列)
    public String selectedFlag = ""; // 选中标志 (无对应列)

    /** 按 TableDefine.loadTable 的 60 列 select 的顺序装入 */
    public void load(String[] v) {
        // v must hold at least 60 values (indexes 0 through 59); a shorter row throws
        // ArrayIndexOutOfBoundsException partway through, leaving earlier fields already
        // overwritten.
        this.id = v[0];
        this.tableName = v[1];
        this.rowIndex = v[2];
        this.columnName = v[3];
        this.displayName = v[4];
        this.columnType = v[5];
        this.defaultValue = v[6];
        this.requiredFlag = v[7];
        this.uniqueFlag = v[8];
        this.indexFlag = v[9];
        this.primaryFlag = v[10];
        this.readonlyFlag = v[11];
        this.hiddenFlag = v[12];
        this.itemNoSourceId = v[13];
        this.itemOptionSourceId = v[14];
        this.deptRightFlag = v[15];
        this.personRightFlag = v[16];
        this.formFlag = v[17];
        // Index 18 is skipped: formFlag takes 17 and detailFlag takes 19, so the value at position
        // 18 is not kept in any field.
        this.detailFlag = v[19];
        this.listFlag = v[20];
        this.listKeywordFlag = v[21];
        this.listFilterFlag = v[22];
        this.listOrderFlag = v[23];
        this.listOrderType = v[24];
        this.enabled = v[25];
        this.systemDefineFlag = v[26];
        this.finalDefine = v[27];
        this.multiColumnUnique = v[28];
        this.formItemType = v[29];
        this.dateDemo = v[30];
        this.autoKeyword = v[31];
        this.requiredSumFlag = v[32];
        this.uploadMainColName = v[33];
        this.uploadMainColTitle = v[34];
        this.uploadMainColType = v[35];
        // The decimal-place count is stored as an int through StringUtil.toInt, unlike the string
        // fields around it.
        this.size = StringUtil.toInt(v[36]);
        this.itemOptionSourceName = v[37];
        this.pinyinFlag = v[38];
        this.totalLineFlag = v[39];
        this.colLine = v[40];
        this.statisticFlag = v[41];
        this.printFlag = v[42];
        this.autocompleteType = v[43];
        this.defaultFilterFlag = v[44];
        this.defaultListFlag = v[45];
        this.defaultCountFlag = v[46];
        this.defaultCountHeaderFlag = v[47];
        this.listValueTemplate = v[48];
        this.detailValueTemplate = v[49];
        this.subDefaultFilterFlag = v[50];
        this.subListFlag = v[51];
        this.itemTypeCode = v[52];
        // Index 53 is skipped as well: itemTypeCode takes 52 and allowApprovedModifyFlag takes 54.
        this.allowApprovedModifyFlag = v[54];
        this.mobileAddFlag = v[55];
        this.mobileUpdateFlag = v[56];
        this.mobileDetailFlag = v[57];
        this.mobileListFlag = v[58];
        // Index 59 is the last value read, which is why a row needs 60 entries.
        this.allowRelationModifyFlag = v[59];
    }
}
