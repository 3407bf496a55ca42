package com.lf.lfbase.common;

/**
 * 权限组的一个模块权限 (xt_qxz_qx 的一行, 及权限设置页面上的一行), 字符串字段缺省为 "".
 */
public class ModulPermRow {
    public String modulId = ""; // modul_id
    public String tableName = ""; // 模块的表 (v_xt_modul_button_title.table_name)
    public String billTitle = ""; // 单据名称, 同一单据的行合并显示
    public String buttonTitle = ""; // 模块 (按钮) 名称
    public boolean granted; // 权限组已有此模块的权限
    public String dataQx = ""; // data_qx 数据权限
    /**
     * Example ",001,002,": the commas at both ends let a ",code," lookup match whole codes only.
     */
    public String dataTdbmsqx = ""; // data_tdbmsqx 指定部门, 形如 ",001,002,"
    public String dataTdbmqxlx = ""; // data_tdbmqxlx 指定部门的范围类型
    /**
     * This is an int, so it is 0 when unset.
     */
    public int limitDays; // limitdays 只能看 N 日内的数据
    public String filter = ""; // filter 附加条件
}
