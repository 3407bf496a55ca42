package com.lf.lfbase.common;

/**
 * 列表的自定义数据来源: 代替主表的 SQL (可含 _where_filter_ 与 _no_outer_*_ 标记).
 */
public final class JoinSource {
    /**
     * Starts as "" so callers can test its length without a null check.
     */
    public String baseSql = "";
    public boolean noOuterWhere;
    public boolean noOuterGroupBy;
    public boolean noOuterOrderBy;
}
