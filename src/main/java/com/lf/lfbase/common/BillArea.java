package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 表单的区域 (xt_bill_area 的一行) 及其项目, 字符串字段缺省为 "".
 */
public class BillArea implements Cloneable {
    public String tableName = ""; // table_name
    public String tablePrefix = ""; // table_prefix 页面输入项名为 <tablePrefix>_<列名>
    public String keyField = ""; // key_field 主键列
    public String defineName = ""; // define_name 表定义 (TableDefCache) 的键
    public String modulId = ""; // modul_id 模块ID的前缀, 如 <modulId>_detailModul
    public FormItem[] items = new FormItem[0];
    /** 明细数据 (BillForm.setData), 每行 items.length 个值 */
    public String[] rows;

    /** 由 v[i] 起的 id,table_name,table_prefix,key_field,define_name,modul_id 装入区域, 并装入其项目 */
    void load(String[] v, int i) {
        // Offsets count from v[i], which holds the id. The caller passes the position just after
        // area_type, so v[i + 6] is order_by.
        tableName = v[i + 1];
        tablePrefix = v[i + 2];
        keyField = v[i + 3];
        defineName = v[i + 4];
        modulId = v[i + 5];
        orderBy = v[i + 6];
        // Items load in item_order, and findFocusItem and findItem return the first match in that
        // order.
        String[] r = DbQuery.query("select " + FormItem.COLUMNS + " from xt_bill_area_item where area_id=? order by item_order", v[i]);
        // Integer division drops a trailing partial row.
        items = new FormItem[r.length / FormItem.WIDTH];
        for (int k = 0; k < items.length; k++) {
            items[k] = new FormItem();
            items[k].load(r, k * FormItem.WIDTH);
        }
    }

    /** 条码录入的项目: 第一个有弹出窗口的项目; 没有时为 null */
    public FormItem findFocusItem() {
        for (int i = 0; i < items.length; i++) {
            if (!StringUtil.isEmpty(items[i].popupConfig))
                return items[i];
        }
        return null;
    }

    /** 列对应的项目; 没有时为一个空项目 */
    FormItem findItem(String columnName) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].columnName.equalsIgnoreCase(columnName))
                return items[i];
        }
        // An empty item is returned instead of null, so callers can read its fields directly.
        return new FormItem();
    }

    /** 深拷贝: 项目也复制 */
    BillArea copy() {
        try {
            // clone copies fields shallowly. items gets a new array of copied items, but rows is
            // the same array as in the original.
            BillArea area = (BillArea) clone();
            area.items = new FormItem[items.length];
            for (int i = 0; i < items.length; i++)
                area.items[i] = items[i].copy();
            return area;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // 复制单据 (CopyCache)
    public String orderBy = ""; // order_by 明细的排序, "列 [asc|desc]" 逗号分隔
    public String czbm = ""; // 来源单据的表
    public String czId = ""; // 来源单据的记录ID
}
