/*
 * Reads every account subject code (kmbh) from cw_kjkm, one array entry per row, in no set order.
 */
package com.lf.lfbase.subject;

import com.lf.lfbase.db.DbQuery;

/**
 * 会计科目 (cw_kjkm).
 */
public final class AccountSubjects {

    /** 所有科目编号 */
    public static String[] getCodes() {
        return DbQuery.query("select kmbh from cw_kjkm");
    }
}
