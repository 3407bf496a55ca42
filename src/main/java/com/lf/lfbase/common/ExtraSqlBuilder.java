/*
 * Looks up the extra statements configured for a main table and operation, and caches the joined
 * text under "table_op". The escaped record key replaces [id] on every call, so one cached entry
 * serves every record.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 保存或删除单据时随同执行的附加语句 (xt_bill_extra_sql): 按单据主表和操作 (0 新增, 1 修改, 2 删除) 配置,
 * 语句中的 [id] 替换为单据的主键值.
 */
public final class ExtraSqlBuilder {
    /** 表名_操作 -> 语句 */
    private static ObjectCache cache = new ObjectCache();

    /** [0] 为附加的 T-SQL, 每句前有换行, 接在单据的语句之后一起执行; 没有配置时为 "" */
    public static String[] buildExtraSql(String mainTable, String op, String recordId, BillForm form, HttpServletRequest request) {
        String key = mainTable + "_" + op;
        String sql = (String) cache.get(key);
        // When AppConfig.defaultFlag is not "1", the cache is bypassed and the rows are re-read on
        // each call.
        if (sql == null || !AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            String[] v = DbQuery.query("select sql_text from xt_bill_extra_sql where table_name=? and opt=? order by id", mainTable, op);
            // Each row is joined with CRLF and also prefixed by one, so rows a and b give
            // "\r\na\r\nb". An empty result caches "", which keeps later calls from querying
            // again.
            sql = v.length == 0 ? "" : "\r\n" + StringUtil.join(v, "\r\n");
            cache.put(key, sql);
        }
        return new String[] { StringUtil.replace(sql, "[id]", StringUtil.escapeSql(recordId)) };
    }

    public static void clear() {
        cache.clear();
    }
}
