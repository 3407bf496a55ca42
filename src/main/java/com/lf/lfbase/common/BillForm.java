package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.DbQuery;

/**
 * 由表单模板 (xt_bills, xt_bill_area, xt_bill_area_item) 生成的表单; FormCache 缓存它, 取用时复制.
 */
public class BillForm {
    /** 表单ID (xt_bills.id); 为空表示没有此模板 */
    public String billId = "";
    public BillArea mainArea = new BillArea();
    public BillArea[] subAreas = new BillArea[0];

    /** 装入模板: 主区 (area_type '0') 和按 area_order 排列的明细区 */
    public void loadTemplate(String templateId) {
        if (DbQuery.query("select id from xt_bills where id=?", templateId.trim()).length == 0)
            return;
        billId = templateId.trim();
        String[] v = DbQuery.query("select area_type,id,table_name,table_prefix,key_field,define_name,modul_id"
                + " from xt_bill_area where bill_id=? order by area_order", billId);
        ArrayList subs = new ArrayList();
        for (int i = 0; i < v.length; i += 7) {
            BillArea area = new BillArea();
            area.load(v, i + 1);
            if (v[i].equals("0"))
                mainArea = area;
            else
                subs.add(area);
        }
        subAreas = (BillArea[]) subs.toArray(new BillArea[0]);
    }

    /** 深拷贝, 以便按用户权限修改项目而不影响缓存的模板 */
    public BillForm copy() {
        BillForm form = new BillForm();
        form.billId = billId;
        form.mainArea = mainArea.copy();
        form.subAreas = new BillArea[subAreas.length];
        for (int i = 0; i < subAreas.length; i++)
            form.subAreas[i] = subAreas[i].copy();
        return form;
    }

    /** 主区中列对应的项目; 没有时为一个空项目 */
    public BillItem2 findItem(String columnName) {
        return mainArea.findItem(columnName);
    }

    /** 第一个明细区中列对应的项目; 没有时为一个空项目 */
    public BillItem2 findSubItem(String columnName) {
        return subAreas.length == 0 ? new BillItem2() : subAreas[0].findItem(columnName);
    }

    /** 载入记录: data[0] 为主区的值, 与主区项目一一对应; data[1] 为第一个明细区的行 (可为 null) */
    public void setData(String[][] data) {
        for (int i = 0; i < mainArea.items.length && i < data[0].length; i++)
            mainArea.items[i].value = data[0][i];
        if (data.length > 1 && subAreas.length > 0)
            subAreas[0].rows = data[1];
    }

    /** 单据状态: 主区审核状态 (shzt) 项目的值, "1" 为已审核; 没有此项目时为 "" */
    public String getStatusDescription() {
        return findItem("shzt").value;
    }
}
