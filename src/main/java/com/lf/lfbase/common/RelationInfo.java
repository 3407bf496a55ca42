package com.lf.lfbase.common;

/**
 * 表间关系: xt_table_relation 的一行 (见 TableRelationCache), 主表字段与子表字段关联.
 */
public final class RelationInfo {
    public String mainTable = "";
    public String mainColumn = "";
    public String subTable = "";
    public String subColumn = "";
    public String targetTable = "";
    public String deleteControl = ""; // main_delete_control: "1" 删除主表记录时一并删除子表记录
    /**
     * null until assigned; unlike the string fields, it has no default.
     */
    public String[] mainItems; // 主表向子表传递的字段
    public String[] subItems;
    public String countFlag = ""; // "1": 统计模板中计数的子表
}
