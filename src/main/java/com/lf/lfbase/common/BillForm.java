/*
 * Holds a form built from template rows. loadTemplate reads the bill into one main area and a list
 * of detail areas ordered by area_order. copy makes a deep copy so that readonly changes leave the
 * source template untouched. setData then stores main-area values and the first detail area's
 * rows, which renderForm reads to build the HTML. renderForm, buildButtons and renderPrint return
 * HTML strings, and the readonly setters change items in place.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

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
        // An unknown template leaves billId "" and the default empty areas.
        if (DbQuery.query("select id from xt_bills where id=?", templateId.trim()).length == 0)
            return;
        billId = templateId.trim();
        String[] v = DbQuery.query("select area_type,id,table_name,table_prefix,key_field,define_name,modul_id,order_by"
                + " from xt_bill_area where bill_id=? order by area_order", billId);
        ArrayList subs = new ArrayList();
        // Each area row has 8 values. area_type sits at i, and BillArea.load reads from i + 1,
        // where the area id begins.
        for (int i = 0; i < v.length; i += 8) {
            BillArea area = new BillArea();
            area.load(v, i + 1);
            // If several rows have type "0", the last one becomes the main area.
            if (v[i].equals("0"))
                mainArea = area;
            else
                subs.add(area);
        }
        // subAreas keeps the area_order sequence, so subAreas[0] is the lowest-ordered detail
        // area, the one setData and findSubItem use.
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
    public FormItem findItem(String columnName) {
        return mainArea.findItem(columnName);
    }

    /** 第一个明细区中列对应的项目; 没有时为一个空项目 */
    public FormItem findSubItem(String columnName) {
        return subAreas.length == 0 ? new FormItem() : subAreas[0].findItem(columnName);
    }

    /** 载入记录: data[0] 为主区的值, 与主区项目一一对应; data[1] 为第一个明细区的行 (可为 null) */
    public void setData(String[][] data) {
        // Extra values or extra items are ignored, and items beyond data[0].length keep their
        // previous value. data[0] must not be null.
        for (int i = 0; i < mainArea.items.length && i < data[0].length; i++)
            mainArea.items[i].value = data[0][i];
        // Only the first detail area receives rows. Rows are flat, with items.length values per
        // row.
        if (data.length > 1 && subAreas.length > 0)
            subAreas[0].rows = data[1];
    }

    /** 单据状态: 主区审核状态 (shzt) 项目的值, "1" 为已审核; 没有此项目时为 "" */
    public String getStatusDescription() {
        return findItem("shzt").value;
    }

    // 单据页面 (BillPageBuilder, CopyCache)
    /** 红字 (冲销) 单据 */
    public boolean redStamp;

    /** 工具栏: 已审核 (status "1") 时只显示状态, 否则有保存按钮 */
    public String buildButtons(HttpServletRequest request, String status) {
        // status must not be null, because equals is called on it.
        return status.equals("1") ? "<span class='x_bill_status'>已审核</span>"
                : "<input type='button' class='x_button' value='保存' onclick='save_bill()'>";
    }

    /** 打印按钮 */
    public String renderPrint(HttpServletRequest request) {
        return "<input type='button' class='x_button' value='打印' onclick=\"print_bill('" + billId + "')\">";
    }

    /** 主区主键项目的值 */
    public String getCurrentKeyValue() {
        return findItem(mainArea.keyField).value;
    }

    /** 主区中这些列 (逗号分隔) 的项目只读 */
    public void setReadonlyItems(String columns) {
        setReadonly(mainArea, columns);
    }

    /** 明细区中这些列 (逗号分隔) 的项目只读 */
    public void setReadonlySubItems(String columns) {
        for (int i = 0; i < subAreas.length; i++)
            setReadonly(subAreas[i], columns);
    }

    private static void setReadonly(BillArea area, String columns) {
        String[] names = StringUtil.split(columns, ",");
        for (int i = 0; i < area.items.length; i++) {
            if (StringUtil.indexOf(area.items[i].columnName, names) >= 0) {
                // readonly and editable are set together, so a matched item becomes both read-only
                // and not editable.
                area.items[i].readonly = "1";
                area.items[i].editable = "0";
            }
        }
    }

    /**
     * 表单 HTML: 主区每个项目一行 (项目名, 输入框 <前缀>_<列名>), 明细区每行一排输入框及来源单据 (czbm, cz_id);
     * 隐藏项目为隐藏输入框, 只读项目只读; 红字单据前加红字标记.
     */
    public String renderForm(HttpServletRequest request) {
        StringBuffer html = new StringBuffer(redStamp ? "<div class='x_red_stamp'>红字</div>" : "");
        html.append("<table class='x_bill_main'>");
        for (int i = 0; i < mainArea.items.length; i++) {
            FormItem item = mainArea.items[i];
            // Hidden items still get an input, of type hidden, but their label cell is left empty.
            html.append("<tr><td>" + (item.hidden.equals("1") ? "" : item.fieldName) + "</td><td>"
                    + input(mainArea.tablePrefix, item, item.value) + "</td></tr>");
        }
        html.append("</table>");
        for (int s = 0; s < subAreas.length; s++) {
            BillArea area = subAreas[s];
            html.append("<table class='x_bill_sub'><input type='hidden' name='" + area.tablePrefix + "_czbm' value='" + area.czbm + "'>"
                    + "<input type='hidden' name='" + area.tablePrefix + "_cz_id' value='" + area.czId + "'>");
            // The loop steps through rows items.length values at a time and stops before a partial
            // last row. For example, 3 items and 7 values render 2 rows and drop the last value.
            // With no rows or no items, an empty table is rendered.
            for (int r = 0; area.rows != null && area.items.length > 0 && r + area.items.length <= area.rows.length; r += area.items.length) {
                html.append("<tr>");
                for (int j = 0; j < area.items.length; j++)
                    html.append("<td>" + input(area.tablePrefix, area.items[j], area.rows[r + j]) + "</td>");
                html.append("</tr>");
            }
            html.append("</table>");
        }
        return html.toString();
    }

    private static String input(String prefix, FormItem item, String value) {
        // The input name is prefix_column. For example, prefix "d" and column "qty" give the name
        // "d_qty".
        return "<input type='" + (item.hidden.equals("1") ? "hidden" : "text") + "' name='" + prefix + "_" + item.columnName
                + "' value='" + StringUtil.escapeValue(value) + "'" + (item.readonly.equals("1") ? " readonly" : "") + ">";
    }
}
