/*
 * Loads the rows of xt_table_other_relation into a static list of OtherRelation objects and uses
 * them in two ways. It builds HTML links from a bill's key value to the related detail module, and
 * it refuses a delete while a related table still references the record. getRelations,
 * buildRelationLinks and checkDeleteForPage reload the list on every call unless
 * AppConfig.defaultFlag is "1", in which case it is loaded once and reloaded only while empty.
 * assertCanDelete reads the list without loading it, so checkDeleteForPage loads first and then
 * delegates. getRelatedTableNames keeps its own per-table map, which clearRelations leaves
 * untouched.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单据间的“其他”关联
 */
public final class OtherRelationCache {
    /** 单据间的“其他”关联 */
    private static ArrayList relations = new ArrayList();

    /** cache of TABLE_NAME->String[] relatedTables */
    private static HashMap relatedTableCache = new HashMap();

    /**
     * Only the relation list is emptied; the map used by getRelatedTableNames keeps its entries.
     */
    public static void clearRelations() {
        relations.clear();
    }

    /**
     * 读取关联关系
     */
    private static void loadRelations() {
        String sql = " select * from xt_table_other_relation ";

        //行
        int rows = 8;

        //列
        int cols = 8;

        // The flat query result is read row-major, eight values per row, and this buffer is reused
        // for every row; that works because loadOneOtherRelation copies the values into the new
        // object instead of keeping the array.
        String[] item = new String[cols];
        String[] contents = DbQuery.query(sql);
        OtherRelation r = null;
        // The list is emptied just before refilling, so after a reload it holds exactly the rows
        // of this query.
        relations.clear();

        // Integer division drops any trailing partial row, e.g. 20 values give rows 0 and 1 and
        // leave 4 unused; row i starts at index i*8, so row 2 covers indices 16 to 23.
        for (int i = 0; i < contents.length / cols; i++) {
            for (int c = 0; c < cols; c++) {
                item[c] = contents[i * rows + c];
            }

            r = new OtherRelation();
            loadOneOtherRelation(item, r);
            relations.add(r);
        }
    }

    /**
     * 获取所有关联的定义
     * 
     * @return
     */
    public static ArrayList getRelations() {
        // When defaultFlag is not "1", relations are reloaded on each call.
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            // With defaultFlag "1" the list is loaded only while empty, so a relation table with
            // no rows is queried again on every call.
            if (relations.size() == 0) {
                loadRelations();
            }
        }
        // The shared static list itself is returned, so changes made by the caller affect later
        // lookups.
        return relations;
    }

    /**
     * 根据指定的单据，在获得得到关联链接的HTML字符串
     * 
     * @param form
     * @return
     */
    public synchronized static String buildRelationLinks(BillForm form,
                                                         String userId, String deptId, String[] userRoleIds) {
        // For each relation, the key value comes from the bill's main-area item whose field name
        // matches keyColumn ignoring case. Relations with no such item or an empty value add
        // nothing. The others add a link only when BillButton.checkAvailable allows it for this
        // user, department and roles.
        ModulDef md = null;

        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (relations.size() == 0) {
                loadRelations();
            }
        }

        String result = "";
        OtherRelation r = null;
        String value = "";

        for (int i = 0; relations != null && i < relations.size(); i++) {
            r = (OtherRelation) relations.get(i);
            value = "";

            for (int k = 0; k < form.mainArea.items.length; k++) {
                if (form.mainArea.items[k].fieldName
                        .equalsIgnoreCase(r.keyColumn)) {
                    value = form.mainArea.items[k].value;
                    break;
                }
            }

            if (StringUtil.isEmpty(value)) {
                continue;
            }

            // detailModulId is the table name plus "_detailModul", set in loadOneOtherRelation, so
            // the module looked up here is named after the relation's table.
            md = BillDefineCache.getModulDef(r.detailModulId);

            boolean canRight = BillButton.checkAvailable(r.tableName, value,
                    userId, deptId, userRoleIds, md.rightCode, md.rightOwner);

            if (canRight) {
                // For a relation on table T with value 42 this builds <a
                // href='URL?modul_id=T_detailModul&id=42' ...>label</a>, where URL is the module's
                // url; every link is prefixed by &nbsp;.
                String link = "<a href='";
                link += md.url;
                link += "?";
                link += "modul_id=" + r.detailModulId + "&";
                // The key value is HTML-escaped for the single-quoted attribute.
                link += "id=" + StringUtil.escapeValue(value) + "'";
                link += " class=\"x_button_link\"  onclick=\"locking();\">";
                link += BillButton.label(r.linkLabel);
                link += "</a>";
                result += "&nbsp;" + link;
            }
        }
        // Empty string when no relation yields a link.
        return result;
    }

    /**
     * 删除单据时候判定是否可以删除
     * 
     * @param form
     * @param billId
     */
    public static void checkDeleteForPage(BillForm form, String billId) {
        // A null form or an empty id skips the check silently, so the delete goes ahead.
        if (form == null || StringUtil.isEmpty(billId)) {
            return;
        }

        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (relations.size() == 0) {
                loadRelations();
            }
        }

        // assertCanDelete does not load relations itself, which is why the list is loaded above
        // first; the check uses the main area's table name.
        String tableName = form.mainArea.tableName;
        assertCanDelete(tableName, billId);
    }

    /**
     * 删除记录时究竟是否可能删除记录
     * 
     * @param tableName
     * @param recordId
     */
    public static void assertCanDelete(String tableName, String recordId)
    {
        // Checks each relation declared for this table (names compared ignoring case) against each
        // of its related tables, and throws on the first related table that still holds a row
        // whose keyColumn equals recordId; with no such row it returns normally.
        try {
            OtherRelation r = null;
            for (int i = 0; relations != null && i < relations.size(); i++)
            {
                r = (OtherRelation) relations.get(i);
                if (r.tableName.equalsIgnoreCase(tableName))
                {
                    for (int k = 0; k < r.relatedTables.length; k++)
                    {
                        String result = TableRelationCache.getRelationLabel(tableName, r.relatedTables[k]);

                        // A delete control of "1" between the two tables means references there
                        // never block deletion.
                        if (result.equalsIgnoreCase("1")) {
                            continue;
                        }

                        // These fixed table pairs are never checked, so references there do not
                        // block deletion.
                        if (r.tableName.equalsIgnoreCase("jc_chda")) {
                            if (r.relatedTables[k].equalsIgnoreCase("kc_kcspz")) {
                                continue;
                            }
                            if (r.relatedTables[k].equalsIgnoreCase("kc_scs")) {
                                continue;
                            }
                            if (r.relatedTables[k].equalsIgnoreCase("kc_scs_pc")) {
                                continue;
                            }
                        }

                        if (r.tableName.equalsIgnoreCase("scan_wlqd")) {
                            if (r.relatedTables[k]
                                    .equalsIgnoreCase("scan_wlqd_sub")) {
                                continue;
                            }
                        }

                        // T-SQL top 1 stops at one match, and the subquery on view_table_type
                        // makes the condition false unless the related name is a base table, so
                        // views never block deletion; values are quote-escaped while table and
                        // column names go in as stored.
                        String sql = "select top 1 " + r.keyColumn + " from "
                                + r.relatedTables[k] + 
                                " where " + r.keyColumn
                                + " = '" + escapeLiteral(recordId) + "' and "+
                                "(select count(*) from view_table_type where "+
                                "name='"+

                                escapeLiteral(r.relatedTables[k])+"' and "+
                                "table_type='TABLE')>0";

                        String[] alreadyExist = DbQuery.query(sql);

                        // Any returned value means a reference exists; the message names the
                        // related table by its display name and tells the user to disable the
                        // record or remove the referencing data first.
                        if (alreadyExist != null && alreadyExist.length > 0) {

                            TableDefine td = TableDefCache.getTableDefine(r.relatedTables[k]);

                            String msg = " 此记录在[" + td.displayName + "]中已经启用，不能删除，"
                                    + "您可以把这条记录“禁用”。如果您仍要删除本记录，请先删除["
                                    + td.displayName + "]中对应的信息！";

                            throw new Exception(msg);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Every failure, including this checked Exception and query errors, leaves through
            // rethrow with its type unchanged, so callers get it without a throws clause.
            throw rethrow(t);
        }
    }

    /**
     * 装载一个信息
     * 
     * @param contents
     * @param r
     */
    private static void loadOneOtherRelation(String[] contents, OtherRelation r) {
        // Rows shorter than eight values leave r with null fields. Positions 0, 2 and 6 are
        // trimmed but not stored. Position 5 is a comma list: "a,b" gives two related columns, and
        // an empty value gives a zero-length array.
        if (contents.length >= 8) {
            contents[0].trim();
            r.tableName = contents[1].trim();
            contents[2].trim();
            r.linkLabel = contents[3].trim();
            r.keyColumn = contents[4].trim();
            if (!StringUtil.isEmpty(contents[5])) {
                r.relatedColumns = StringUtil.split(contents[5], ",");
            } else {
                r.relatedColumns = new String[0];
            }

            contents[6].trim();
            r.extraParam = contents[7].trim();
            // Example: table name "T" gives module id "T_detailModul".
            r.detailModulId = r.tableName + "_detailModul";
            // One extra query runs per relation while loading, listing the distinct table names
            // the view pairs with this key column; these are the tables that assertCanDelete
            // probes.
            r.relatedTables = DbQuery.query("select distinct table_name from "
                    + "view_xt_table_other_relation_relate_table_name  where  table_col_name = '"
                    + escapeLiteral(r.keyColumn) + "'");
        }
    }

    /**
     * 根据主表，取得相关的子表
     * 
     * @param tableName
     * @return
     */
    public static String[] getRelatedTableNames(String tableName) {
        // An empty name returns null without querying. Results, including empty ones, are cached
        // under the exact name string, and no method here removes entries, so a name is queried
        // only once.
        if (StringUtil.isEmpty(tableName)) {
            return null;
        }

        String[] relatedTables = null;

        if (relatedTableCache.containsKey(tableName) == false) {
            String sql = "select relate_table_name from "
                    + "view_xt_table_other_relation_relate_table_name where table_name='"
                    + escapeLiteral(tableName) + "'";

            relatedTables = DbQuery.query(sql);

            relatedTableCache.put(tableName, relatedTables);
        } else {
            relatedTables = (String[]) relatedTableCache.get(tableName);
        }

        return relatedTables;
    }

    private static String escapeLiteral(String value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal, e.g. it's
        // becomes it''s; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 抛出受检异常而无需声明
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the throw rethrow(t) call site, so the compiler
        // accepts it, while the unchecked cast does nothing at runtime and the original throwable
        // propagates; the return type lets callers write throw so the compiler knows control ends
        // there.
        throw (T) thrown;
    }

}
