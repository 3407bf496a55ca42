package com.lf.lfbase.common;

/**
 * 弹出窗口的动态过滤条件: xt_popups_dynamic_filter 的一行, 字符串字段缺省为 "".
 */
public class DynamicFilter {
    /**
     * Fields start as "" rather than null, so string comparisons need no null check.
     */
    public String id = ""; // id
    public String popupId = ""; // popup_id
    public String columnName = ""; // 选项表的列, 也是取值的请求参数名和 [列名] 占位符
    public String operator = ""; // like, notlike, =, <>, <, <=, >, >=
    public String allowEmpty = ""; // "1" 值为空时也过滤
}
