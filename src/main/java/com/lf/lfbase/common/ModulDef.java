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
    public String itemRightFlag = ""; // is_bill_item_qx 为 "1" 时可设置表单项目权限
    /**
     * The defaults "lrbm" and "lrr" apply when nothing else is assigned.
     */
    public String rightCode = "lrbm"; // 数据权限按记录的此列 (部门) 检查, 见 BillButton.checkAvailable
    public String rightOwner = "lrr"; // 数据权限按记录的此列 (录入人) 检查

    // 单据页面 (BillPageBuilder)
    public String extraParams = ""; // 链接附加的参数 a=1&b=2
    /**
     * Initialized, so pages can read icons.normalIcon without a null check.
     */
    public Icons icons = new Icons(); // 链接的图标

    public static class Icons {
        public String normalIcon = "", altIcon = "";
    }
}
