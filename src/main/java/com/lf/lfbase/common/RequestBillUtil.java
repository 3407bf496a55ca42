/*
 * Returns the first module, by id order, whose display_bill_id is the given list, or "" when there
 * is none.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;

/**
 * 列表对应的模块.
 */
public final class RequestBillUtil {

    /** 以此列表为表单 (display_bill_id) 的模块ID, 没有时为 "" */
    public static String getDefaultSort(String template) {
        String[] v = DbQuery.query("select id from xt_modul where display_bill_id=? order by id", template);
        return v.length == 0 ? "" : v[0];
    }
}
