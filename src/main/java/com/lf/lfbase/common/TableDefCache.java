/*
 * Reads table metadata for the rest of the application. TableDefine objects are loaded by table
 * name and stored in a static ObjectCache, which is consulted only when AppConfig.defaultFlag is
 * "1" but refilled on every load; other methods query system views directly for table types and
 * columns. Building on the definitions, it produces a write-back UPDATE statement for a source
 * record, generates default or sample values for columns, and writes a script that rebuilds
 * xt_tables_define_sys_item. clearCache empties the definition cache so later calls reload from
 * the database.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

public final class TableDefCache {
    /**
     * Keyed by trimmed table name and shared by getTableDefine, getDefaultValue and getTableLabel.
     */
    private static final ObjectCache cache = new ObjectCache();

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Returns the type only when exactly one row matches; no match or several matches give an
     * empty string.
     */
    public static String getViewTableType(String tableName) {
        String sql = "select table_type from view_table_type where name = '" + escapeLiteral(tableName) + "'";
        String[] content = DbQuery.query(sql);
        if (content == null || content.length != 1) {
            return "";
        } else {
            return content[0];
        }
    }

    /**
     * Returns null for an empty name. Otherwise a fresh TableDefine is loaded whenever the cache
     * is bypassed or misses, and it is stored under the trimmed name either way, so switching
     * defaultFlag to "1" later finds entries loaded earlier.
     */
    public static TableDefine getTableDefine(String tableName) {
        if (StringUtil.isEmpty(tableName)) {
            return null;
        }

        TableDefine tableDefine = null;

        if (AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            tableDefine = (TableDefine) cache.get(tableName);
        }

        if (tableDefine == null) {
            tableDefine = new TableDefine();
            tableDefine.loadTable(tableName);
            cache.put(tableName.trim(), tableDefine);
        }
        return tableDefine;
    }

    /**
     * 模型是否有某视图的column
     *
     * @param moduleId
     * @param columnName
     * @return
     */
    public static boolean hasViewColumn(String moduleId, String columnName) {
        // A name that matches exactly one VIEW returns true at once, without checking the column.
        // Otherwise the column view must hold exactly one row for this table and column name; zero
        // or several rows give false.
        String sql = "select table_type from view_table_type where table_type = 'VIEW' and name = '" + escapeLiteral(moduleId) + "'";
        String[] content = DbQuery.query(sql);
        int result = 1;

        if (content != null && content.length == 1) {
            result = 0;
        }

        if (result == 0) {
            return true;
        } else {
            sql = "select colume_name from view_sys_table_colums where table_name = '" + escapeLiteral(moduleId) + "' and colume_name = '" + escapeLiteral(columnName) + "'";
            content = DbQuery.query(sql);

            if (content.length == 1) {
                result = 0;
            } else {
                result = 1;
            }

            if (result == 0) { //存在该视图column
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 表是否有某字段
     *
     * @param moduleId
     * @param columnName
     * @return
     */
    public static boolean hasField(String moduleId, String columnName) {
        // Compares column names ignoring case against the loaded definition; a missing definition
        // or column list gives false.
        TableDefine td = getTableDefine(moduleId);
        if (td == null) {
            return false;
        }
        if (td.columns == null) {
            return false;
        }
        for (int i = 0; i < td.columns.size(); i++) {
            ColumnInfo fs = td.columns.get(i);
            if (fs.columnName.equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成回写来源记录字段的update语句
     *
     * @param moduleId
     * @param keyValue
     * @param sourceColumnValue
     * @return
     */
    public static String buildUpdateSql(String moduleId, String keyValue,
                                        String sourceColumnValue) {
        // Only tables whose operateFlag is "1" get a statement. A missing record, any of the three
        // values empty, or a write-back column of "0" all give an empty string.
        TableDefine td = getTableDefine(moduleId);

        String updateSql = "";

        if (td.operateFlag.equalsIgnoreCase("1")) {
            String sql = " select czbm,cz_id,czhxzd from " + td.tableName + " where "
                    + td.getPrimaryKey() + "='" + escapeLiteral(keyValue) + "'";

            String[] strs = DbQuery.query(sql);

            if (strs != null && strs.length > 0) {

                // The three selected columns of the first row sit at indices 0 to 2 of the flat
                // result: target table, target record id and target column.
                String czmkid = strs[0];
                String recordId = strs[1];
                String czhxzd = strs[2];

                if (!StringUtil.isEmpty(czhxzd)
                        && !czhxzd.equalsIgnoreCase("0") && !StringUtil.isEmpty(czmkid)
                        && !StringUtil.isEmpty(recordId)) {
                    TableDefine targetTable = TableDefCache.getTableDefine(czmkid);
                    // Example: values T2, 9 and col with source value v give update T2 set col =
                    // 'v' where <primary key of T2> ='9'; only the values are quote-escaped, and
                    // table and column names are inserted as read.
                    updateSql = "update " + czmkid + " set " + czhxzd + " = '" + escapeLiteral(sourceColumnValue) + "' where " +
                            targetTable.getPrimaryKey() + " ='" + escapeLiteral(recordId) + "'";
                }
            }

        }

        return updateSql;
    }

    /**
     * 获得默认值
     *
     * @param moduleId
     * @param columnName
     * @param index
     * @return
     */
    public static String getDefaultValue(String moduleId, String columnName,
                                         int index) {
        // Empty module or column names give an empty string. Fixed column names are answered
        // before the column definitions are searched, so jzzt, jiezbz, zdbz, enabled, lrrq, shzt,
        // lrr and lrbm never reach the column lookup.
        if (StringUtil.isEmpty(moduleId) || StringUtil.isEmpty(columnName)) {
            return "";
        }

        TableDefine td = null;

        // The definition is loaded with the same cache rules as getTableDefine.
        if (AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            td = (TableDefine) cache.get(moduleId);
        }

        if (td == null) {
            td = new TableDefine();
            td.loadTable(moduleId);
            cache.put(moduleId.trim(), td);
        }

        if (columnName.equalsIgnoreCase("jzzt") ||
                columnName.equalsIgnoreCase("jiezbz")
                || columnName.equalsIgnoreCase("zdbz"))
            return "0";

        if (columnName.equalsIgnoreCase("enabled")) {
            return "1";
        }

        if (columnName.equalsIgnoreCase("lrrq")) {
            // Gives a value from -499 to 0: a positive remainder is negated and a negative one
            // kept, so index 7 and index -7 both give -7.
            int v = index % 500;
            if (v > 0) {
                v *= -1;
            }
            return StringUtil.formatNumber(v);
        }

        String codeTableId = "";
        if (columnName.equalsIgnoreCase("shzt")) {
            codeTableId = "237";
        }
        if (columnName.equalsIgnoreCase("lrr")) {
            codeTableId = "001";
        }

        if (columnName.equalsIgnoreCase("lrbm")) {
            codeTableId = "000";
        }

        // Code tables come back as a flat list of pairs, and the first value of the chosen pair is
        // returned. With 6 values there are 3 pairs, and index 4 gives 4 % 3 = 1, which returns
        // cs[2]. Fewer than two values give an empty string without falling back to the column
        // definition.
        if (!StringUtil.isEmpty(codeTableId)) {
            String[] cs = CodeTable.getValues(codeTableId);

            if (cs != null && cs.length >= 2) {
                int ps = cs.length / 2;
                // The remainder is made non-negative, as in the later branch.
                int v = index % ps;
                if (v < 0) {
                    v *= -1;
                }
                return cs[v * 2];
            } else {
                return "";
            }
        }

        if (td == null) {
            return "";
        }

        String value = "";

        for (int i = 0; i < td.columns.size(); i++) {
            ColumnInfo fs = td.columns.get(i);

            if (td.columns.get(i).columnName.equalsIgnoreCase(columnName)) {

                // A configured default wins over any generated value for this column and is passed
                // through ValueFormatter.
                if (!StringUtil.isEmpty(fs.defaultValue)) {
                    return ValueFormatter.format(fs.defaultValue, "", "", "");
                }

                String ctId = fs.itemOptionSourceId;

                // Column type "3" follows the lrrq rule; types "2" and "6" use the absolute index
                // modulo 50, e.g. index -73 gives "23".
                if (fs.columnType.equalsIgnoreCase("3")) {
                    int v = index % 500;
                    if (v > 0) {
                        v *= -1;
                    }
                    return StringUtil.formatNumber(v);

                } else if (fs.columnType.equalsIgnoreCase("2") || fs.columnType.equalsIgnoreCase("6")) {

                    if (index < 0) {
                        index *= -1;
                    }

                    return Integer.toString(index % 50);
                } else {
                    // These three column names switch to fixed code tables even when the
                    // definition names another source.
                    if (columnName.equalsIgnoreCase("ch_id")) {
                        ctId = "251";
                    }
                    if (columnName.equalsIgnoreCase("kh_id")) {
                        ctId = "252";
                    }

                    if (columnName.equalsIgnoreCase("gys_id")) {
                        ctId = "253";
                    }

                    // Chooses a pair from the code table the same way as the shzt, lrr and lrbm
                    // branch above.
                    if (!StringUtil.isEmpty(ctId)) {

                        String[] cs = CodeTable.getValues(ctId);

                        if (cs != null && cs.length >= 2) {

                            int ps = cs.length / 2;

                            int v = index % ps;

                            if (v < 0) {
                                v *= -1;
                            }

                            return cs[v * 2];

                        } else {
                            return "";
                        }
                    } else {
                        if (StringUtil.isEmpty(fs.itemOptionSourceName)) {
                            return "";
                        } else {

                            // Without a code table, the option names are split on "&" and one is
                            // chosen by the absolute remainder, e.g. "A&B&C" with index 5 gives
                            // "C".
                            String[] cs = StringUtil.split(fs.itemOptionSourceName, "&");

                            int v = index % (cs.length);

                            if (v < 0) {
                                v *= -1;
                            }

                            return cs[v];
                        }
                    }

                }
            }
        }

        // Reached when no column matches, giving an empty string.
        return value;
    }

    /**
     * Loads with the same cache rules as getTableDefine and returns the display name; unlike
     * getTableDefine, there is no empty-name check.
     */
    public static String getTableLabel(String moduleId) {
        TableDefine td = null;

        if (AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            td = (TableDefine) cache.get(moduleId);
        }

        if (td == null) {
            td = new TableDefine();
            td.loadTable(moduleId);
            cache.put(moduleId.trim(), td);
        }

        return td.displayName;
    }

    /**
     * 生成重建xt_tables_define_sys_item表数据的脚本
     *
     * @return
     */
    public static String buildSysItemScript() {
        // Output is T-SQL text: a truncate followed by one insert per row, with rows read in
        // row_index order and columns in their declared order from syscolumns.
        StringBuffer buffer = new StringBuffer();

        buffer.append("truncate table xt_tables_define_sys_item \r\n");

        String sql = "select b.name from syscolumns b , sysobjects a where a.id=b.id and a.name='xt_tables_define_sys_item' order by colorder";
        String[] cols = DbQuery.query(sql);
        String qs = " select ";
        String head = " \r\n insert into xt_tables_define_sys_item (";
        // Both column lists get a trailing comma, which the substring calls below remove; columns
        // a and b give "a,b".
        for (int i = 0; i < cols.length; i++) {
            qs += cols[i] + ",";
            head += cols[i] + ",";
        }

        qs = qs.substring(0, qs.length() - 1);
        qs += " from xt_tables_define_sys_item order by row_index ";
        head = head.substring(0, head.length() - 1);
        head += ") values (";

        String[] contents = DbQuery.query(qs);

        String script = null;

        // The result is flat, so each row spans cols.length entries; columns a,b with values x,y
        // give insert into xt_tables_define_sys_item (a,b) values ('x','y').
        for (int i = 0; i < contents.length; i += cols.length) {
            script = head;
            for (int k = 0; k < cols.length; k++) {
                // Every value is written as a quoted string, its quotes doubled.
                script += "'" + escapeLiteral(contents[i + k]) + "',";
            }
            // Removes the comma after the last value; a null value has already been written as
            // 'null' by string concatenation.
            script = script.substring(0, script.length() - 1);
            script += ")";
            buffer.append(script);
        }

        return buffer.toString();
    }

    /**
     * Same quote doubling as in OtherRelationCache: each single quote becomes two, and null passes
     * through.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
