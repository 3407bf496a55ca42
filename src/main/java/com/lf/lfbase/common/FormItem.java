package com.lf.lfbase.common;

import com.lf.lfbase.messaging.StringUtil;

/**
 * 表单项目: xt_bill_area_item 的一行, 字符串字段缺省为 "".
 */
public class FormItem implements Cloneable {
    /** BillArea 装入项目时 select 的列, 与 load 的顺序一致 */
    static final String COLUMNS = "id,item_name,colume_name,is_hidden,is_readonly,bdxmlx,item_option_source_id,"
            + "decimal_num,formula,attributes,change_items,popup_id,popup_filter,display_name,is_required,colume_type,txm_cols";
    /** 每个项目的列数 */
    static final int WIDTH = COLUMNS.split(",").length;

    public String itemId = ""; // colume_name 项目以字段命名 (手机端输入框名)
    public String fieldName = ""; // item_name 项目名
    public String columnName = ""; // colume_name 对应的表字段
    public String hidden = ""; // is_hidden "1" 不可见
    public String readonly = ""; // is_readonly "1" 只读
    public String editable = "1"; // "0" 不可编辑 (按用户权限设置)
    public String controlType = ""; // bdxmlx 表单项目类型
    public String codeTable = ""; // item_option_source_id 代码表
    public int decimals; // decimal_num 小数位数
    public String formula = ""; // formula 计算公式: [a]*[b], 或 a@b$公式,c$公式2
    public String attributes = ""; // attributes 扩展属性 name=value
    public String onChangeFields = ""; // change_items 值改变时重算的项目字段名, 逗号分隔
    public String popupConfig = ""; // popup_id 弹出窗口 (xt_popups.id)
    public String popupFilter = ""; // popup_filter
    public String value = ""; // 当前值 (BillForm.setData)

    /** 按 COLUMNS 的列序, 从 v[i] 起装入 */
    void load(String[] v, int i) {
        // itemId and columnName both read v[i + 2] (colume_name). The 17 names in COLUMNS match
        // offsets i to i + 16, so load must change whenever COLUMNS does.
        itemId = v[i + 2];
        fieldName = v[i + 1];
        columnName = v[i + 2];
        hidden = v[i + 3];
        readonly = v[i + 4];
        controlType = v[i + 5];
        codeTable = v[i + 6];
        decimals = StringUtil.toInt(v[i + 7]);
        formula = v[i + 8];
        attributes = v[i + 9];
        onChangeFields = v[i + 10];
        popupConfig = v[i + 11];
        popupFilter = v[i + 12];
        label = v[i + 13];
        required = v[i + 14];
        sqlType = v[i + 15];
        // loadTxm reads popupFilter, so it must run after popupFilter is assigned.
        loadTxm(v[i + 16]);
    }

    /**
     * The clone is shallow: filters and relatedFields arrays are shared with the original.
     */
    FormItem copy() {
        try {
            return (FormItem) clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    public String label = ""; // display_name 标题
    public String required = ""; // is_required "1" 必填
    public String sqlType = ""; // colume_type 数据类型 ("02", "03" 为数值)

    // 条码录入 (TxmQueryHelper)
    public String columns = ""; // txm_cols 条码带回的选项表列, 逗号分隔 (可含 [参数] 与 |)
    /** 条码查询的过滤: 由 popupFilter ("选项表列=请求参数", 逗号分隔) 得出; 没有时为 null */
    public Filter[] filters;

    public static class Filter {
        public String columnName = "", paramName = "";
    }

    void loadTxm(String txmCols) {
        columns = txmCols;
        String[] pairs = StringUtil.split(popupFilter, ",");
        filters = pairs.length == 0 ? null : new Filter[pairs.length];
        for (int k = 0; k < pairs.length; k++) {
            String[] p = StringUtil.split(pairs[k], "=");
            filters[k] = new Filter();
            // Example: "dept=deptId" gives column dept and parameter deptId. A pair without "="
            // uses its one name for both.
            filters[k].columnName = p[0].trim();
            filters[k].paramName = p[p.length - 1].trim();
        }
    }

    // 手机端 (MobileController) 使用的成员
    /** 弹出窗口的关联项目: 其值随弹出请求提交, 用于过滤弹出列表; 没有时为 null */
    public RelatedField[] relatedFields;

    /** 弹出窗口的一个关联项目 */
    public static class RelatedField {
        public String itemId = ""; // 项目ID
        public String fieldName = ""; // 项目名
        public String source = ""; // "main" 为主区的项目, 否则为明细区的项目
    }
}
