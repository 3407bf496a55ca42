package com.lf.lfbase.common;

/**
 * 表单项目或按钮的提示 (xt_bill_area_item_prompt 的一行).
 */
public class PromptInfo {
    public String id;
    public String tableName;
    public String buttonModulId;
    public String areaId;
    public String itemName;
    /** "bill" 表单项目, "button" 按钮 */
    public String type;
    /** 提示内容 */
    public String prompt;
    public String enabled;

    /** 由 id,table_name,button_modul_id,area_id,item_name,type,prompt,enabled 装入 (数组会被调用者重用, 这里取值) */
    public PromptInfo(String[] f) {
        id = f[0];
        tableName = f[1];
        buttonModulId = f[2];
        areaId = f[3];
        itemName = f[4];
        type = f[5];
        prompt = f[6];
        enabled = f[7];
    }
}
