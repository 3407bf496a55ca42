/*
 * Regenerates the list, filter, keyword, table-relation and count-group configuration rows that
 * let a related table be listed and counted together with a relation's main table. The public
 * entry points read relations from OtherRelationCache (the three targeted ones clear the cache
 * before reading), choose which relations and related tables to process, and for list rebuilds
 * read the target list's id and comma-separated table names from xt_list. The private builders
 * produce SQL text with one statement per line break, split it back into single statements and
 * hand each collected set to DbExecutor.executeBatch. Each set of inserted rows is preceded by a
 * delete over the same table and id prefix or table pair, so rerunning a rebuild replaces rows
 * instead of adding copies.
 */
package com.lf.lfbase.batch;

import com.lf.lfbase.common.ColumnInfo;
import com.lf.lfbase.common.OtherRelation;
import com.lf.lfbase.common.OtherRelationCache;
import com.lf.lfbase.common.TableDefCache;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import java.util.ArrayList;

/**
 * 列表配置批量构建辅助类。
 */
public final class ListSqlBuilder {
    /**
     * Separator written after every generated statement; builders join statements with it and
     * callers split on it again, so a value containing it would be cut into two statements.
     */
    private static String lineBreak = "\r\n";

    /**
     * Prepares a value for use between single quotes in the generated SQL by doubling each single
     * quote, e.g. it's becomes it''s. A null value yields null, which string concatenation then
     * writes as the text null inside the quotes.
     */
    private static String sqlText(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Rebuild count groups for all main table relations.
     */
    public static void rebuildAllCountGroups() {
        // Unlike the other entry points this one reads the relation cache without clearing it
        // first, so it works on the relations currently loaded.
        ArrayList otherRelations = OtherRelationCache.getRelations();
        for (int i = 0; otherRelations != null && i < otherRelations.size(); i++) {
            OtherRelation relation = (OtherRelation) otherRelations.get(i);
            String mainTable = relation.tableName;

            // Relations whose main table is jc_chda (compared ignoring case) only get their
            // key-column count group reset per related table; every other relation gets both lists
            // of each related table rebuilt through buildTableListSql.
            if (mainTable.equalsIgnoreCase("jc_chda")) {
                TableDefine mainTableDef = TableDefCache.getTableDefine(mainTable);
                for (int k = 0; relation.relatedTables != null && k < relation.relatedTables.length; k++) {
                    String relateTable = relation.relatedTables[k];
                    // Look up the count record of the related table.
                    String[] countGroupRecordId = DbQuery.query("select id from xt_count where id = '" + sqlText(relateTable) + "_c_'");

                    // The count record id is the related table name followed by _c_; when no such
                    // xt_count row exists, nothing is written for this related table.
                    if (countGroupRecordId != null && countGroupRecordId.length > 0) {
                        String tmpSql = "";
                        // The first returned value serves as count_id for the delete and the
                        // insert below, and as the start of every group id.
                        String masterCountGroupId = countGroupRecordId[0];

                        // Group ids are prefixed with the count id plus the main table name. The
                        // delete below removes only the groups this relation owns, for example the
                        // ids starting with "abc_c_jc_chda" of table jc_chda and its key-column group.
                        String baseGroupId = masterCountGroupId + mainTableDef.tableName;
                        // Remove custom count group records first.
                        tmpSql += "delete from xt_count_group where count_id = '" + sqlText(masterCountGroupId) + "' and id  like '" + sqlText(baseGroupId) + "%' and (table_name = '" + sqlText(mainTableDef.tableName) + "' or id = '" + sqlText(baseGroupId + "_g_" + relation.keyColumn) + "')" + lineBreak;

                        // 3. Custom grouping by primary key.
                        if (!StringUtil.isEmpty(relation.extraParam)) {
                            // This id is the one the delete above names explicitly, so a rerun
                            // replaces the key-column group row rather than adding a second one.
                            String subGroupId = baseGroupId + "_g_" + relation.keyColumn;
                            // Here the group row's table_name is the related table, not the main
                            // table; title and option come from the relation's linkLabel and
                            // extraParam.
                            tmpSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + sqlText(subGroupId) + "','" + sqlText(masterCountGroupId) + "','" + sqlText(relation.linkLabel) + "','" + sqlText(relateTable) + "','" + sqlText(relation.keyColumn) + "','" + sqlText(relation.extraParam) + "')" + lineBreak;
                        }

                        // The text is split back into single statements for the batch; with an
                        // empty extraParam the batch holds only the delete.
                        String[] tmpSqls = StringUtil.split(tmpSql, lineBreak);
                        DbExecutor.executeBatch(tmpSqls);
                    }
                }

            } else {
                // The main table definition is looked up once per relation and shared by all of
                // its related tables.
                TableDefine mainTableDef = TableDefCache.getTableDefine(mainTable);
                for (int rCount = 0; relation.relatedTables != null && rCount < relation.relatedTables.length; rCount++) {
                    String relateTable = relation.relatedTables[rCount];
                    // existNumberColumn is passed as false, so this path never clears the list
                    // items' sum flags.
                    buildTableListSql(relateTable, relation, false, mainTableDef);
                }
            }
        }
    }

    /**
     * Refresh count groups for a single relation.
     *
     * @param    mainTableName
     * @param    relatedTableName
     */
    public static void refreshCountGroups(String mainTableName, String relatedTableName) {
        OtherRelationCache.clearRelations();
        // 1. Load other relations.
        ArrayList otherRelations = OtherRelationCache.getRelations();
        for (int i = 0; otherRelations != null && i < otherRelations.size(); i++) {
            OtherRelation relation = (OtherRelation) otherRelations.get(i);
            String mainTable = relation.tableName;

            // Only relations whose main table is jc_chda are examined, and within them only the
            // related table equal to relatedTableName ignoring case.
            if (mainTable.equalsIgnoreCase("jc_chda")) {
                for (int k = 0; relation.relatedTables != null && k < relation.relatedTables.length; k++) {
                    String relateTable = relation.relatedTables[k];
                    // The search ends at the first jc_chda relation listing relatedTableName: the
                    // return below leaves the method whether or not a count record was found, so
                    // later relations are not visited.
                    if (relateTable.equalsIgnoreCase(relatedTableName)) {
                        // Look up the count record of the main table.
                        String[] countGroupRecordId = DbQuery.query("select id from xt_count where id = '" + sqlText(mainTableName) + "_c_'");

                        // Unlike rebuildAllCountGroups, the count record here is keyed by
                        // mainTableName, e.g. mainTableName m looks up the id m_c_.
                        if (countGroupRecordId != null && countGroupRecordId.length > 0) {
                            String tmpSql = "";
                            String masterCountGroupId = countGroupRecordId[0];

                            // The base id uses the relation's stored table name, so count id m_c_
                            // with relation table jc_chda gives m_c_jc_chda and the key-column
                            // group m_c_jc_chda_g_ followed by the key column.
                            String baseGroupId = masterCountGroupId + relation.tableName;
                            // Remove custom count group records first.
                            tmpSql += "delete from xt_count_group where count_id = '" + sqlText(masterCountGroupId) + "' and id  like '" + sqlText(baseGroupId) + "%' and (table_name = '" + sqlText(relation.tableName) + "' or id = '" + sqlText(baseGroupId + "_g_" + relation.keyColumn) + "')" + lineBreak;

                            // 3. Custom grouping by primary key.
                            if (!StringUtil.isEmpty(relation.extraParam)) {
                                String subGroupId = baseGroupId + "_g_" + relation.keyColumn;
                                // The inserted row carries the caller's relatedTableName as
                                // passed, not the spelling stored in the relation, because the
                                // match above ignored case.
                                tmpSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + sqlText(subGroupId) + "','" + sqlText(masterCountGroupId) + "','" + sqlText(relation.linkLabel) + "','" + sqlText(relatedTableName) + "','" + sqlText(relation.keyColumn) + "','" + sqlText(relation.extraParam) + "')" + lineBreak;
                            }

                            String[] tmpSqls = StringUtil.split(tmpSql, lineBreak);
                            DbExecutor.executeBatch(tmpSqls);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Rebuild relation tables and list/statistics for a specific main table.
     *
     * @param    mainTableName
     * @param    relationTableName
     */
    public static void rebuildCountTables(String mainTableName, String relationTableName) {

        OtherRelationCache.clearRelations();
        ArrayList otherRelations = OtherRelationCache.getRelations();
        for (int i = 0; otherRelations != null && i < otherRelations.size(); i++) {
            OtherRelation relation = (OtherRelation) otherRelations.get(i);
            String mainTable = relation.tableName;
            TableDefine mainTableDef = TableDefCache.getTableDefine(mainTable);

            for (int k = 0; relation.relatedTables != null && k < relation.relatedTables.length; k++) {
                String relateTable = relation.relatedTables[k];
                // Every relation listing relationTableName is processed, not only the first;
                // relationTableName is trimmed before comparison and must not be null.
                if (!relateTable.equalsIgnoreCase(relationTableName.trim())) {
                    continue;
                }
                // 1. Build list / statistics list and custom list sql for the related table.
                String[] relateTableItems = DbQuery.query("select id,table_names from xt_list where id = '" + sqlText(mainTableName) + "_for_count_List'");
                // The query yields the list's id and its table_names in that order, and both must
                // be present; the list used belongs to mainTableName, not to the related table.
                if (relateTableItems != null && relateTableItems.length > 1) {
                    // table_names is a comma-separated list of tables already in the list; its
                    // entry count sets the row-index base in buildListStatements.
                    String[] listTables = StringUtil.split(relateTableItems[1], ",");
                    // mainTableName keys the count record used for the groups, while relateTable
                    // becomes the main side of the xt_table_relation row.
                    buildListStatements(mainTableName, relateTable, relation, relateTableItems[0], listTables, mainTableDef);
                }
                // After a match the remaining related tables of this relation are skipped and the
                // next relation is examined.
                break;
            }
        }
    }

    /**
     * Rebuild list and statistics configuration for one main table.
     *
     * @param    tableName
     */
    public static void rebuildForTable(String tableName) {

        OtherRelationCache.clearRelations();
        ArrayList otherRelations = OtherRelationCache.getRelations();
        for (int i = 0; otherRelations != null && i < otherRelations.size(); i++) {
            OtherRelation relation = (OtherRelation) otherRelations.get(i);
            String mainTable = relation.tableName;
            TableDefine mainTableDef = TableDefCache.getTableDefine(mainTable);

            for (int k = 0; relation.relatedTables != null && k < relation.relatedTables.length; k++) {
                String relateTable = relation.relatedTables[k];
                // The comparison ignores case but, unlike rebuildCountTables, does not trim
                // tableName.
                if (!relateTable.equalsIgnoreCase(tableName)) {
                    continue;
                }
                // 1. Build list / statistics list and custom list sql for the related table.
                buildTableListSql(relateTable, relation, false, mainTableDef);
                // Leaving the inner loop here means each relation rebuilds the lists at most once
                // per call.
                break;
            }
        }
    }

    /**
     * Reports whether columnName, trimmed, equals any entry of relation.relatedColumns ignoring
     * case; relatedColumns must be non-null, and an empty array gives false.
     */
    private static boolean containsColumn(OtherRelation relation, String columnName) {
        columnName = columnName.trim();
        for (int i = 0; i < relation.relatedColumns.length; i++) {
            if (columnName.equalsIgnoreCase(relation.relatedColumns[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds two lists of the related table, its _for_count_List and its _List, each in its own
     * batch, adding the relation's main table to them; a list without an xt_list row is skipped.
     * existNumberColumn is not read here and false is passed on.
     */
    private static void buildTableListSql(String relateTable, OtherRelation relation, boolean existNumberColumn, TableDefine mainTableDef) {
        // 1. Build list / statistics list and custom list sql for the related table.

        String[] relateTableItems = DbQuery.query("select id,table_names from xt_list where id = '" + sqlText(relateTable) + "_for_count_List'");
        if (relateTableItems != null && relateTableItems.length > 1) {
            buildListStatementsWithSum(relateTable, relation, false, relateTableItems[0], StringUtil.split(relateTableItems[1], ","), mainTableDef);
        }

        // The result variable is reused for the second list; the two rebuilds are independent, so
        // a missing first list does not stop the second.
        relateTableItems = DbQuery.query("select id,table_names from xt_list where id = '" + sqlText(relateTable) + "_List'");
        if (relateTableItems != null && relateTableItems.length > 1) {
            buildListStatementsWithSum(relateTable, relation, false, relateTableItems[0], StringUtil.split(relateTableItems[1], ","), mainTableDef);
        }
    }

    /**
     * build List Statement
     * @param    mainTable
     * @param    listTables
     * @param    mainTableDef
     */
    private static void buildListStatements(String mainTable, String relateTable, OtherRelation otherRelation, String listId, String listTables[], TableDefine mainTableDef) {
        // Collects every statement for one list so that the whole rebuild reaches DbExecutor as a
        // single batch, in the order added.
        ArrayList countList = new ArrayList();
        // When listTables is empty, nothing is built or executed.
        if (listTables.length > 0) {
            // The row-index base grows by a factor of 100 for each table already in the list: one
            // table gives 100, two give 10000, three give 1000000. It is a long, as from four
            // tables on the row indexes exceed the range of an int.
            long listRowIndex = 1;
            for (int i = 0; i < listTables.length; i++) {
                listRowIndex = listRowIndex * 100;
            }

            // 2. Update the list table.
            boolean isFind = true;
            // isFind stays true only if no entry of listTables equals the main table name ignoring
            // case; the loop does not stop at a match.
            for (int i = 0; i < listTables.length; i++) {
                if (listTables[i].equalsIgnoreCase(mainTableDef.tableName)) {
                    isFind = false;
                }
            }
            if (isFind) {
                // The main table is appended with SQL string concatenation, e.g. table_names a,b
                // becomes a,b,c for main table c.
                countList.add("update xt_list set table_names = table_names + '," + sqlText(mainTableDef.tableName) + "' where id = '" + sqlText(listId) + "' ");
            }

            // 3. Update the Relation table.
            String tmpUserDefine = "";

            // The relation row links relateTable's key column to the main table's id column; its
            // id is relateTable, an underscore and the main table name.
            String sql = "delete from xt_table_relation where main_table_name ='" + sqlText(relateTable) + "' and sub_table_name='" + sqlText(mainTableDef.tableName) + "'";
            countList.add(sql);
            // main_delete_control is written as 0 and main_name_col_name as the empty
            // tmpUserDefine.
            countList.add(sql + " insert into xt_table_relation (id,main_table_name , main_col_name,  sub_table_name, sub_table_col_name , main_name_col_name ,main_delete_control) values ('" + sqlText(relateTable + "_" + mainTableDef.tableName) + "','" + sqlText(relateTable) + "' , '" + sqlText(otherRelation.keyColumn) + "',  '" + sqlText(mainTableDef.tableName) + "', 'id' , '" + tmpUserDefine + "' ,'0'   )");

            // 4. Update the custom list menu configuration.
            String listItemID = listId + "_" + mainTableDef.tableName;

            // Keyword items are removed by list id, listItemID prefix and table name, then
            // re-added below only for columns whose listKeywordFlag is 1, with ids listItemID, an
            // underscore and the column name.
            countList.add("   delete from xt_list_keyword_item where list_id =  '" + sqlText(listId) + "' and id like '" + sqlText(listItemID) + "%' and table_name = '" + sqlText(mainTableDef.tableName) + "'" + lineBreak);

            for (int m = 0; m < mainTableDef.columns.size(); m++) {
                if (mainTableDef.columns.get(m).listKeywordFlag.equalsIgnoreCase("1")) {
                    countList.add("insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( '" + sqlText(listItemID + "_" + mainTableDef.columns.get(m).columnName) + "','" + sqlText(listId) + "','" + sqlText(mainTableDef.tableName) + "','" + sqlText(mainTableDef.columns.get(m).columnName) + "' )" + lineBreak);
                }
            }
            String newListItemsSql = "";
            // buildFilterItemSql returns its own delete followed by inserts; splitting turns them
            // into separate batch entries that keep that order.
            newListItemsSql += buildFilterItemSql(mainTableDef, listId, listItemID);
            String[] newListItemSqls = StringUtil.split(newListItemsSql, lineBreak);
            for (int m = 0; m < newListItemSqls.length; m++) {
                countList.add(newListItemSqls[m]);
            }
            // listRowIndex places the new list items above the row indexes of the tables already
            // in the list; buildListItemSql shows the arithmetic.
            newListItemsSql =
                    buildListItemSql(listId, listItemID, listRowIndex, otherRelation, mainTableDef);
            newListItemSqls = StringUtil.split(newListItemsSql, lineBreak);
            for (int m = 0; m < newListItemSqls.length; m++) {
                countList.add(newListItemSqls[m]);
            }

            // 5. Update the statistics group item.
            String newCountGroupsSql = buildCountGroupSql(mainTable, otherRelation, mainTableDef, relateTable);
            // When no count record exists buildCountGroupSql returns only a line break instead of
            // group statements.
            String[] tmpSqls = StringUtil.split(newCountGroupsSql, lineBreak);
            for (int m = 0; m < tmpSqls.length; m++) {
                countList.add(tmpSqls[m]);
            }

            String[] resultList = new String[countList.size()];
            countList.toArray(resultList);
            DbExecutor.executeBatch(resultList);
        }
    }

    /**
     * build List Statement
     * @param    mainTable
     * @param    listTables
     * @param    mainTableDef
     * @param    existNumberColumn
     */
    private static void buildListStatementsWithSum(String mainTable, OtherRelation otherRelation, boolean existNumberColumn, String listId, String listTables[], TableDefine mainTableDef) {
        // Follows the same steps as buildListStatements, but mainTable, the table owning the list,
        // takes the place of relateTable in the table relation, and buildCountGroupSql receives a
        // null related table so the key-column group is recorded under mainTable.
        ArrayList countList = new ArrayList();
        if (listTables.length > 0) {
            long listRowIndex = 1;
            for (int i = 0; i < listTables.length; i++) {
                listRowIndex = listRowIndex * 100;
            }

            // 1. Clear the sum flag of the table's list items when requested.
            if (existNumberColumn) {
                // The reset touches only items of this list whose table_name is mainTable.
                countList.add("update xt_list_item set is_required_sum = '0' where table_name = '" + sqlText(mainTable) + "' " + "and list_id = '" + sqlText(listId) + "'");
            }

            // 2. Update the list table.
            boolean isFind = true;
            for (int i = 0; i < listTables.length; i++) {
                if (listTables[i].equalsIgnoreCase(mainTableDef.tableName)) {
                    isFind = false;
                }
            }
            if (isFind) {
                countList.add("update xt_list set table_names = table_names + '," + sqlText(mainTableDef.tableName) + "' where id = '" + sqlText(listId) + "' ");
            }

            // 3. Update the Relation table.
            String tmpUserDefine = "";

            // Here the relation row id is mainTable, an underscore and the relation's main table,
            // e.g. abc_t1 for list table abc and main table t1.
            String sql = "delete from xt_table_relation where main_table_name ='" + sqlText(mainTable) + "' and sub_table_name='" + sqlText(mainTableDef.tableName) + "'";
            countList.add(sql);
            countList.add(sql + " insert into xt_table_relation (id,main_table_name , main_col_name,  sub_table_name, sub_table_col_name , main_name_col_name ,main_delete_control) values ('" + sqlText(mainTable + "_" + mainTableDef.tableName) + "','" + sqlText(mainTable) + "' , '" + sqlText(otherRelation.keyColumn) + "',  '" + sqlText(mainTableDef.tableName) + "', 'id' , '" + tmpUserDefine + "' ,'0'   )");

            // 4. Update the custom list menu configuration.
            String listItemID = listId + "_" + mainTableDef.tableName;

            countList.add("   delete from xt_list_keyword_item where list_id =  '" + sqlText(listId) + "' and id like '" + sqlText(listItemID) + "%' and table_name = '" + sqlText(mainTableDef.tableName) + "'" + lineBreak);

            for (int m = 0; m < mainTableDef.columns.size(); m++) {
                if (mainTableDef.columns.get(m).listKeywordFlag.equalsIgnoreCase("1")) {
                    countList.add("insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( '" + sqlText(listItemID + "_" + mainTableDef.columns.get(m).columnName) + "','" + sqlText(listId) + "','" + sqlText(mainTableDef.tableName) + "','" + sqlText(mainTableDef.columns.get(m).columnName) + "' )" + lineBreak);
                }
            }

            String newListItemsSql = "";
            // 4.2 Update list fields + default fields.
            newListItemsSql += buildFilterItemSql(mainTableDef, listId, listItemID);
            String[] newListItemSqls = StringUtil.split(newListItemsSql, lineBreak);
            for (int m = 0; m < newListItemSqls.length; m++) {
                countList.add(newListItemSqls[m]);
            }

            newListItemsSql = buildListItemSql(listId, listItemID, listRowIndex, otherRelation, mainTableDef);

            newListItemSqls = StringUtil.split(newListItemsSql, lineBreak);
            for (int m = 0; m < newListItemSqls.length; m++) {
                countList.add(newListItemSqls[m]);
            }
            // 5. Update the statistics group item.
            String newCountGroupsSql = buildCountGroupSql(mainTable, otherRelation, mainTableDef, null);

            String[] tmpSqls = StringUtil.split(newCountGroupsSql, lineBreak);
            for (int m = 0; m < tmpSqls.length; m++) {
                countList.add(tmpSqls[m]);
            }

            String[] resultList = new String[countList.size()];
            countList.toArray(resultList);
            DbExecutor.executeBatch(resultList);
        }
    }

    /**
     * build List Filter Item Sql
     * @param    mainTableDef
     * @param    listId
     * @return    String
     */
    private static String buildFilterItemSql(TableDefine mainTableDef, String listId, String listItemID) {
        // 逻辑是删掉重建
        String listItemsSql = "   delete from xt_list_filter_item where list_id =  '" + sqlText(listId) + "' and id like '" + sqlText(listItemID) + "%' and table_name = '" + sqlText(mainTableDef.tableName) + "'" + lineBreak;
        // Filter rows are numbered from 2000 with a 0 appended, so the stored row_index values are
        // 20000, 20010, 20020 and so on, one step of ten per column that gets a filter.
        int rowIndex = 2000;
        ColumnInfo column = null;
        for (int i = 0; i < mainTableDef.columns.size(); i++) {
            column = mainTableDef.columns.get(i);
            // Hidden columns and columns with formItemType "080" get no filter item, and they do
            // not advance the row index.
            if (!column.hiddenFlag.equalsIgnoreCase("1") && !column.formItemType.equalsIgnoreCase("080")) {
                String dataType = column.columnType;
                // Columns whose itemOptionSourceId is 001, 002 or 003 become popup filters: the
                // title gets the (选择) suffix, item_popup_value_index is id,name, item_option_id is
                // empty and item_popup_id is win_xt_yh.
                if ((column.itemOptionSourceId.equalsIgnoreCase("001") || column.itemOptionSourceId.equalsIgnoreCase("002")) || column.itemOptionSourceId.equalsIgnoreCase("003")) {
                    listItemsSql += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)"
                            + "values ( '" + sqlText(listItemID + column.columnName) + "','" + sqlText(listId) + "'," + Integer.toString(rowIndex) + "0" + ",'" + sqlText(column.columnName) + "','" + sqlText(mainTableDef.tableName) + "','" + sqlText(column.columnName) + "','" + "[" + sqlText(mainTableDef.displayName) + "]" + sqlText(column.displayName) + "(选择)'," +
                            "'" + sqlText(dataType) + "'," + "'" + sqlText(column.columnName) + "','id,name','','win_xt_yh')" + lineBreak;
                } else {
                    // Other columns become plain filters carrying their itemOptionSourceId as
                    // item_option_id with empty popup fields. In both forms the title is the table
                    // display name in brackets followed by the column display name,
                    // item_date_format receives the column type, and the id is listItemID directly
                    // followed by the column name.
                    listItemsSql += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)values ( '" + sqlText(listItemID + column.columnName) + "','" + sqlText(listId) + "'," +
                            Integer.toString(rowIndex) + "0" + ",'" + sqlText(column.columnName) + "','" + sqlText(mainTableDef.tableName) + "','" + sqlText(column.columnName) + "','" + "[" + sqlText(mainTableDef.displayName) + "]" + sqlText(column.displayName) + "','" + sqlText(dataType) + "'," +
                            "'','','" + sqlText(column.itemOptionSourceId) + "','')" + lineBreak;
                }
                rowIndex ++;
            }// end if
        }// end for
        // The result begins with the delete, so the caller must run it before the inserts for the
        // rebuild to replace old rows.
        return listItemsSql;
    }

    /**
     * build List Item Sql
     * @param    mainTableDef
     * @param    listId
     * @param    listRowIndex
     * @return    String
     */
    private static String buildListItemSql(String listId, String listItemID, long listRowIndex, OtherRelation relation, TableDefine mainTableDef) {
        // Returns one delete followed by one insert per listed column, each ending in the line
        // break, plus an extra line break at the end.
        String listItemsSql = "   delete from xt_list_item where list_id =  '" + sqlText(listId) + "' and id like '" + sqlText(listItemID) + "%' and table_name = '" + sqlText(mainTableDef.tableName) + "'" + lineBreak;
        ColumnInfo column = null;

        for (int i = 0; i < mainTableDef.columns.size(); i++) {
            column = mainTableDef.columns.get(i);
            // The ssbm column and columns with systemDefineFlag set to "1" are never listed.
            // Columns without an itemOptionSourceId are listed only when they appear in the relation's
            // related columns.
            if (!column.columnName.equalsIgnoreCase("ssbm") && !column.systemDefineFlag.equalsIgnoreCase("1")) {
                if (StringUtil.isEmpty(column.itemOptionSourceId) && !containsColumn(relation, column.columnName)) {
                    continue;
                }

                // The index uses the column's position i among all columns, skipped ones included,
                // so gaps appear: with listRowIndex 100, column 0 gets 1000, column 1 gets 2000
                // and column 3 gets 4000 even when column 2 was skipped. The int product i * 10 is
                // widened to long before it is multiplied by listRowIndex.
                String row_index = Long.toString(i * 10 * listRowIndex + listRowIndex * 10);
                // Type defaults to "020". Data type "3" gives "130", "4" gives "090", and any
                // itemOptionSourceId overrides both with "030".
                String item_type = "020";
                if (column.columnType.equalsIgnoreCase("3")) {
                    item_type = "130";
                }
                if (column.columnType.equalsIgnoreCase("4")) {
                    item_type = "090";
                }
                if (!StringUtil.isEmpty(column.itemOptionSourceId)) {
                    item_type = "030";
                }

                String item_option_id = "";
                // The default-value keys getuserbm and getuserid take precedence over the column's
                // own itemOptionSourceId.
                if (column.defaultValue.equalsIgnoreCase("getuserbm")) {
                    item_option_id = "000";
                } else if (column.defaultValue.equalsIgnoreCase("getuserid")) {
                    item_option_id = "001";
                } else {
                    item_option_id = column.itemOptionSourceId;
                }

                // The sum flag becomes 1 only for column types 2 and 6 whose requiredSumFlag is 1;
                // every other column gets 0 whatever its flag.
                String isRequiredSum = "0";
                if (column.columnType.equalsIgnoreCase("2") || column.columnType.equalsIgnoreCase("6")) {
                    if (column.requiredSumFlag.equalsIgnoreCase("1")) {
                        isRequiredSum = "1";
                    }
                }
                // is_primary_key, is_hidden and decimal_num copy primaryFlag, hiddenFlag and size,
                // and other_property is left empty; the id is listItemID, an underscore and the
                // column name, inside the prefix removed by the delete above.
                listItemsSql += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num)"
                        + "values('" + sqlText(listItemID + "_" + column.columnName) + "','" + sqlText(listId) + "'," + row_index + ",'" + item_type + "','" + sqlText(mainTableDef.tableName) + "','" + sqlText(column.columnName) + "','" + sqlText(column.displayName) + "','" + sqlText(column.primaryFlag) + "','" + sqlText(column.hiddenFlag) + "','" + sqlText(item_option_id) + "','" + sqlText(column.columnType) +
                        "','" + isRequiredSum + "','','" + sqlText(column.size) + "')" + lineBreak;
            }
        }
        listItemsSql += lineBreak;
        return listItemsSql;
    }

    /**
     * build Count Group Sql
     * @param    mainTable
     * @param    mainTableDef
     * @param    relatedTableName
     * @return    String
     */
    private static String buildCountGroupSql(String mainTable, OtherRelation otherRelation, TableDefine mainTableDef, String relatedTableName) {
        // Look up the count record of the table.
        String[] countGroupRecordId = DbQuery.query("select id from xt_count where id = '" + sqlText(mainTable) + "_c_'");

        // Without an xt_count row whose id is mainTable followed by _c_, no group statement is
        // produced.
        if (countGroupRecordId != null && countGroupRecordId.length > 0) {
            String tmpSql = "";
            String masterCountGroupId = countGroupRecordId[0];

            // Every group id starts with this base: count id abc_c_ and table t1 give abc_c_t1,
            // and column xb then gives the group id abc_c_t1_g_xb.
            String baseGroupId = masterCountGroupId + mainTableDef.tableName;
            // Remove custom count group records first.
            String subTmpSql = "select case when user_define_name<>'' then user_define_name else display_name end display_name,colume_name,item_option_source_id,is_default_count " +
                    "from xt_tables_define where table_name = '" + sqlText(mainTableDef.tableName) +
                    "' and item_option_source_id <> '' "
                    + " and  bdxmlx <>'031' and bdxmlx <> '051' and bdxmlx <> '052'  and is_hidden<>'1'  ";

            // The result is a flat array with four values per row: title, column name, option
            // source id and is_default_count; the title is the user-defined name when it is not
            // empty, else the display name.
            String tmpSqls[] = DbQuery.query(subTmpSql);

            // The delete is placed before every insert and removes this table's groups under the
            // base prefix plus the key-column group, whose table_name may be another table.
            tmpSql += "delete from xt_count_group where count_id = '" + sqlText(masterCountGroupId) + "' and id  like '" + sqlText(baseGroupId) + "%' and (table_name = '" + sqlText(mainTableDef.tableName) + "' or id = '" + sqlText(baseGroupId + "_g_" + otherRelation.keyColumn) + "')" + lineBreak;
            String defaultCount = "";
            // Rows are read in steps of four, j << 2 being j * 4; integer division ignores any
            // incomplete trailing row.
            for (int j = 0; j < (tmpSqls.length / 4); j++) {
                String groupTitle = tmpSqls[j << 2];
                String tableColName = tmpSqls[(j << 2) + 1];
                // Skip the system department field.
                if (tableColName.equalsIgnoreCase("ssbm")) {
                    continue;
                }

                String optionID = tmpSqls[(j << 2) + 2];
                String subGroupId = baseGroupId + "_g_" + tableColName;

                if (tmpSqls[(j << 2) + 3].equals("1")) {
                    defaultCount += "," + subGroupId;
                }
                tmpSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" +
                        "values('" + sqlText(subGroupId) + "','" + sqlText(masterCountGroupId) + "','" + sqlText(groupTitle) + "','" + sqlText(mainTableDef.tableName) + "','" + sqlText(tableColName) + "','" + sqlText(optionID) + "')" + lineBreak;

                // The extra group reuses the same column but has the id suffix _sf, the title 省份
                // and the option shengfen.
                if (optionID.equalsIgnoreCase("202")) {
                    // 选项为202时再加一个省份分组
                    String subGroupIdSF = subGroupId + "_sf";
                    tmpSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" +
                            "values('" + sqlText(subGroupIdSF) + "','" + sqlText(masterCountGroupId) + "','省份','" + sqlText(mainTableDef.tableName) + "','" + sqlText(tableColName) + "','shengfen')" + lineBreak;
                }
            }

            // Picks columns flagged sf_tjssfz 1 with no option source, hidden ones excluded, in
            // row_index order, as three values per row: title, column name and is_default_count.
            String subTmpSql1 = "select case when user_define_name<>'' then user_define_name else display_name end display_name,colume_name,is_default_count from xt_tables_define " +
                    "where table_name = '" + sqlText(mainTableDef.tableName) +
                    "' and sf_tjssfz='1' and item_option_source_id= '' " +
                    "  and is_hidden<>'1' " +
                    "  order by row_index ";
            tmpSqls = DbQuery.query(subTmpSql1);
            // Unlike the first loop, this one does not skip ssbm, and each of its groups gets the
            // fixed option countontimeopt.
            for (int j = 0; j < (tmpSqls.length / 3); j++) {
                String groupTitle = tmpSqls[j * 3];
                String tableColName = tmpSqls[j * 3 + 1];
                String subGroupId = baseGroupId + "_g_" + tableColName;

                if (tmpSqls[j * 3 + 2].equals("1")) {
                    defaultCount += "," + subGroupId;
                }

                // default the dynamic numeric field group to ontime.
                String optionID = "countontimeopt";
                tmpSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" +
                        "values('" + sqlText(subGroupId) + "','" + sqlText(masterCountGroupId) + "','" + sqlText(groupTitle) + "','" + sqlText(mainTableDef.tableName) + "','" + sqlText(tableColName) + "','" + optionID + "')" + lineBreak;
            }
            // 3. Custom grouping by primary key.
            if (!StringUtil.isEmpty(otherRelation.extraParam)) {
                // The key-column group is added only when extraParam is set, with the id that the
                // delete above names explicitly.
                String subGroupId = baseGroupId + "_g_" + otherRelation.keyColumn;
                // A null or empty relatedTableName records mainTable as the group's table;
                // buildListStatementsWithSum passes null and buildListStatements passes its
                // related table.
                if (StringUtil.isEmpty(relatedTableName)) {
                    tmpSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" +
                            "values('" + sqlText(subGroupId) + "','" + sqlText(masterCountGroupId) + "','" + sqlText(otherRelation.linkLabel) + "','" + sqlText(mainTable) + "','" + sqlText(otherRelation.keyColumn) + "','" + sqlText(otherRelation.extraParam) + "')" + lineBreak;
                } else {
                    tmpSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" +
                            "values('" + sqlText(subGroupId) + "','" + sqlText(masterCountGroupId) + "','" + sqlText(otherRelation.linkLabel) + "','" + sqlText(relatedTableName) + "','" + sqlText(otherRelation.keyColumn) + "','" + sqlText(otherRelation.extraParam) + "')" + lineBreak;
                }

            }
            tmpSql += lineBreak;
            return tmpSql;
        }
        // Only a line break is returned when no count record exists, so callers get no group
        // statements from this call.
        return lineBreak;
    }
}
