/*
 * Reads one stored SQL backup row by id.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * SQL备份查询
 * 从xt_sql_bak表中读取保存的SQL语句、分页起始行和每页条数。
 */
public final class SqlBakQuery
{
    /**
     * 查询SQL备份。
     * @param sql_id SQL备份ID
     * @return String数组，依次为sqlbak、pageStart、items、sqlbaksum列的值
     */
    public static String[] querySqlBak(String sql_id)
    {
        // The result is flat and follows the column order sqlbak, pageStart, items, sqlbaksum.
        String sql = " select sqlbak ,pageStart,items ,sqlbaksum from xt_sql_bak where id = '" + StringUtil.escapeSql(sql_id) + "' ";
        return DbQuery.query(sql);
    }
}
