/*
 * Plain data holder for one loaded relation row, filled by OtherRelationCache and read there for
 * links and delete checks.
 */
package com.lf.lfbase.common;

public final class OtherRelation {
    /**
     * 主表
     */
    public String tableName;
    /**
     * 链接描述
     */
    public String linkLabel;
    /**
     * 主表的主键字段
     */
    public String keyColumn;
    public String[] relatedColumns;
    public String extraParam;
    /**
     * 跳转后，显示单据时使用的自定义模型
     */
    public String detailModulId;
    /**
     * 这能在主表主键字段上，不能删除主表中记录的表
     */
    public String[] relatedTables;
}
