package com.lf.lfbase.common;

/**
 * 模块定义: xt_modul 的一行, 字符串字段缺省为 "".
 */
public class ModulDef {
    public String modulId = ""; // id
    public String tableKey = ""; // table_name, 为空时取模块表单主区的表
    public String formName = ""; // display_bill_id 模块的表单
    public String url = ""; // link_addr 模块页面
    public String onClickScript = ""; // script_function 点击时执行的脚本
    public String closingFlag = ""; // is_bill_item_qx 为 "1" 时可设置表单项目权限
}
