/*
 * Generates SQL scripts that register a statistics template for one table: groups, targets, a
 * count header row, chart options, a module, an admin permission row and a menu entry. Both public
 * entry points read column metadata from TableDefCache and xt_tables_define. They append a DELETE
 * for every id they will create to deleteSql and the matching INSERT to createSql, so running the
 * script clears earlier rows before inserting them again. writeTemplateFile sets the shared
 * templatePrefix, lets buildCountSql check the caller's column choices and fill both buffers, and
 * writes them to a file. generateTemplateSql takes its defaults from per-column flags instead and
 * returns the script as a string. The three mutable static fields are shared by every call, and
 * the buffers are reset at the start of each build.
 */
package com.lf.lfbase.batch;

import com.lf.lfbase.common.ColumnInfo;
import com.lf.lfbase.common.TableDefCache;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.UserQxRefresher;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.NumberFormatUtil;
import com.lf.lfbase.messaging.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public final class CountTemplateGenerator
{
    /**
     * Prefix of every generated id. writeTemplateFile must set it before buildCountSql runs,
     * because buildCountSql reads it but never assigns it. Example: table emp with serial 2 gives
     * ids such as emp2_count and emp2_g_dept.
     */
    private static String templatePrefix;
    /**
     * Holds the DELETE statements of the current build, one per line. It is reset when a build
     * starts and read by writeTemplateFile once buildCountSql returns.
     */
    private static String deleteSql = "";
    /**
     * Holds the INSERT statements of the current build, in the order they must run. Group and
     * target rows come before the xt_count row that lists their ids as defaults.
     */
    private static String createSql = "";
    /**
     * CRLF is appended to every statement. In writeTemplateFile, println then adds the platform
     * separator after it as well.
     */
    private static String lineSeparator = "\r\n";

    /**
     * Checks the caller's column choices against the cached table definition, then fills deleteSql
     * and createSql for count id templatePrefix + "_count". Any failure, a check included, leaves
     * the catch unchecked and can leave the buffers partly filled.
     */
    private static void buildCountSql(String tableName, String dateColumnName,
        String targetColumns, String headGroupColumn, String bodyGroupColumns,
        String autoUpdateGroup, String xtmenuId) {
        try {
            // Cleared here so statements from a previous build do not carry over into this script.
            deleteSql = "";
            createSql = "";
            // 1000 marks a column that was not found
            int dateColumnIndex = 1000;
            String lowerTableName = tableName.toLowerCase();
            // The table is looked up by its lower-cased name. An unknown table aborts the build
            // before any SQL is produced.
            TableDefine tableDefine = TableDefCache.getTableDefine(lowerTableName);
            if (tableDefine == null) {
                throw new Exception("表名称不正确："+tableName);
            }
            // The date column is optional. When given, it must name a column of type "3".
            if (!StringUtil.isEmpty(dateColumnName)) {
                for (int count = 0; count < tableDefine.columns.size(); count++) {
                    ColumnInfo columnInfo = tableDefine.columns
                        .get(count);
                    // A matching name breaks the loop even when the type differs, so the sentinel
                    // stays and a wrongly typed column is reported the same way as a missing one.
                    if (columnInfo.columnName.equalsIgnoreCase(dateColumnName)) {
                        if (tableDefine.columns.get(count).columnType
                            .equalsIgnoreCase("3")) {
                            dateColumnIndex = count;
                        }
                        break;
                    }
                }
                if (dateColumnIndex == 1000)
                    throw new Exception("日期的字段名称不正确：" + dateColumnName);
            }
            // At least one target column is required, since the default targets are drawn from
            // this list.
            if (StringUtil.isEmpty(targetColumns))
                throw new Exception("默认的统计项目不存在："+targetColumns);
            String targetColumnNames[] = StringUtil.split(targetColumns, ",");
            // Each listed target must be a column of type "2" or "6". Every slot starts at the
            // sentinel, so any name that does not match throws. Example: "amount,qty" where qty
            // has type "3" fails on qty.
            int targetColumnIndexs[] = new int[targetColumnNames.length];
            for (int count = 0; count < targetColumnIndexs.length; count++) {
                targetColumnIndexs[count] = 1000;
            }
            for (int columnIndex = 0; columnIndex < targetColumnNames.length; columnIndex++) {
                for (int count = 0; count < tableDefine.columns.size(); count++) {
                    ColumnInfo columnInfo = tableDefine.columns
                        .get(count);
                    if (columnInfo.columnName
                        .equalsIgnoreCase(targetColumnNames[columnIndex])) {
                        if (columnInfo.columnType.equalsIgnoreCase("2")
                            || columnInfo.columnType.equalsIgnoreCase("6")) {
                            targetColumnIndexs[columnIndex] = count;
                        }
                        break;
                    }
                }

                if (targetColumnIndexs[columnIndex] == 1000)
                    throw new Exception("默认的统计项目不存在："+targetColumnNames[columnIndex]);
            }
            int headColumnIndex = 1000;
            // The head group is optional. When given, it must be a column whose itemOptionSourceId
            // is non-empty; otherwise the sentinel remains and the build throws.
            if (!StringUtil.isEmpty(headGroupColumn)) {
                for (int count = 0; count < tableDefine.columns.size(); count++) {
                    ColumnInfo columnInfo = tableDefine.columns
                        .get(count);
                    if (columnInfo.columnName.equalsIgnoreCase(headGroupColumn)) {
                        if (!StringUtil.isEmpty(columnInfo.itemOptionSourceId))
                            headColumnIndex = count;
                        break;
                    }
                }
                if (headColumnIndex == 1000) {
                    throw new Exception("默认的头部统计分类错误："+headGroupColumn);
                }
            }
            // Body group names are split on commas like the targets. Each one must also have an
            // option source, and unlike the head group they are always checked.
            String groupColumns[] = StringUtil.split(bodyGroupColumns, ",");
            int groupColumnIndexs[] = new int[groupColumns.length];
            for (int count = 0; count < groupColumnIndexs.length; count++) {
                groupColumnIndexs[count] = 1000;
            }
            for (int columnIndex = 0; columnIndex < groupColumns.length; columnIndex++) {
                for (int count = 0; count < tableDefine.columns.size(); count++) {
                    ColumnInfo columnInfo = tableDefine.columns
                        .get(count);
                    if (columnInfo.columnName
                        .equalsIgnoreCase(groupColumns[columnIndex])) {
                        if (!StringUtil.isEmpty(columnInfo.itemOptionSourceId))
                            groupColumnIndexs[columnIndex] = count;
                        break;
                    }
                }

                if (groupColumnIndexs[columnIndex] == 1000)
                    throw new Exception("默认的左侧统计分类错误："+groupColumns[columnIndex]);
            }
            // The comparison ignores case, and any value other than "0" or "1" aborts the build.
            if (!(autoUpdateGroup.equalsIgnoreCase("0") || autoUpdateGroup
                .equalsIgnoreCase("1")))
                throw new Exception("是否允许定义重新分组错误(0|1)："+autoUpdateGroup);
            // The first row of the list registered for this table supplies the list id and the two
            // qx column values copied into xt_count. Results come back as a flat array, so indexes
            // 0 to 2 hold that first row.
            String sql = "select id,qx_bm_cols,qx_ry_cols from xt_list where table_names='"
                + quoteLiteral(tableName) + "'";
            String selectResult[] = DbQuery.query(sql);
            if (selectResult == null || selectResult.length <= 0)
                throw new Exception("表的相关列表不存在");
            String listId = selectResult[0];
            String qxBmCols = selectResult[1];
            String qxRyCols = selectResult[2];
            // Count id shared by every group, target and chart row of this template.
            String countId = templatePrefix + "_count";
            // Each DELETE matches the ids or count_id that a later INSERT uses. writeTemplateFile
            // writes all deletes before all inserts, so running the script again replaces the
            // rows.
            deleteSql += "delete xt_count_group where count_id = '" + countId + "'"
                + lineSeparator;
            // Each visible column that has an option source becomes a group. Rows arrive three
            // values at a time: title, column name and option source.
            sql = "select display_name,colume_name,item_option_source_id from xt_tables_define where table_name = '"
                + quoteLiteral(tableName)
                + "' and is_hidden<>'1' and item_option_source_id <> ''";
            selectResult = DbQuery.query(sql);
            String defaultHeadGroupId = "";
            String defaultLeftGroupIds = "";
            for (int count = 0; count < selectResult.length / 3; count++) {
                String groupTitle = selectResult[count * 3 + 0];
                String groupColumnName = selectResult[count * 3 + 1];
                String groupOptionSourceId = selectResult[count * 3 + 2];
                String groupId = templatePrefix + "_g_" + groupColumnName;
                // The default head group is the group whose column equals headGroupColumn. If no
                // row matches, it stays empty.
                if (groupColumnName.equalsIgnoreCase(headGroupColumn))
                    defaultHeadGroupId = groupId;
                // Each body column the caller listed that this query also returns joins the
                // default left groups. Ids are added with a leading comma, which is stripped after
                // the date groups.
                for (int columnIndex = 0; columnIndex < groupColumns.length; columnIndex++) {
                    if (groupColumns[columnIndex]
                        .equalsIgnoreCase(groupColumnName))
                        defaultLeftGroupIds += "," + groupId;
                }

                createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                    + groupId
                    + "','"
                    + countId
                    + "','"
                    + groupTitle
                    + "','"
                    + tableName
                    + "','"
                    + groupColumnName
                    + "','"
                    + groupOptionSourceId
                    + "')" + lineSeparator;
                // Option source "202" adds a second group on the same column, with the id suffix
                // _sf and the option shengfen.
                if (groupOptionSourceId.equalsIgnoreCase("202")) {
                    String shengfenId = groupId + "_sf";
                    createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                        + shengfenId
                        + "','"
                        + countId
                        + "','省份','"
                        + tableName
                        + "','"
                        + groupColumnName
                        + "','shengfen')" + lineSeparator;
                }
            }
            // This second pass over the cached columns adds date groups. Summary columns
            // (summaryFlag "1") and hidden columns are skipped.
            for (int count = 0; count < tableDefine.columns.size(); count++) {
                ColumnInfo columnInfo = tableDefine.columns.get(count);
                if (columnInfo.summaryFlag.equals("1"))
                    continue;
                // Columns of type "3" or form item type "131" qualify. Each gets a dateopt group,
                // and every such group joins the default left groups.
                if (columnInfo.columnType.equalsIgnoreCase("3")
                    || columnInfo.formItemType.equalsIgnoreCase("131")) {
                    if (columnInfo.hiddenFlag.equalsIgnoreCase("1"))
                        continue;
                    String groupTitle = columnInfo.displayName;
                    String groupColumnName = columnInfo.columnName;
                    String groupOptionSourceId = "dateopt";
                    String groupId = templatePrefix + "_gd_" + groupColumnName;
                    defaultLeftGroupIds += "," + groupId;
                    createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                        + groupId
                        + "','"
                        + countId
                        + "','"
                        + groupTitle
                        + "','"
                        + tableName
                        + "','"
                        + groupColumnName
                        + "','"
                        + groupOptionSourceId
                        + "')" + lineSeparator;
                    // Only the checked date column also gets month, quarter and year groups. With
                    // no date column the index stays 1000, which matches no column. These rows put
                    // a SQL expression in table_col_name and the placeholder $datespecialgroup$ in
                    // table_name.
                    if (count != dateColumnIndex)
                        continue;
                    groupTitle = columnInfo.displayName + "(月份)";
                    // Takes the two characters that start at position 6 of the column value; for a
                    // value shaped like yyyy-mm-dd, those are mm.
                    String tableColName = "substring(" + tableName + "."
                        + columnInfo.columnName + ",6,2)";
                    groupOptionSourceId = "017";
                    groupId = templatePrefix + "_gdm_" + columnInfo.columnName;
                    createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                        + groupId
                        + "','"
                        + countId
                        + "','"
                        + groupTitle
                        + "','$datespecialgroup$','"
                        + tableColName
                        + "','"
                        + groupOptionSourceId
                        + "')" + lineSeparator;
                    groupTitle = columnInfo.displayName + "(季度)";
                    // Quarter from the same two characters, using integer division: 11 gives
                    // (11-1)/3+1 = 4 and 03 gives (3-1)/3+1 = 1. The result is cast back to text.
                    tableColName = "cast((substring(" + tableName + "."
                        + columnInfo.columnName
                        + ",6,2)-1)/3+1 as varchar(50))";
                    groupOptionSourceId = "018";
                    groupId = templatePrefix + "_gdq_" + columnInfo.columnName;
                    createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                        + groupId
                        + "','"
                        + countId
                        + "','"
                        + groupTitle
                        + "','$datespecialgroup$','"
                        + tableColName
                        + "','"
                        + groupOptionSourceId
                        + "')" + lineSeparator;
                    groupTitle = columnInfo.displayName + "(年度)";
                    // Year, taken from the first four characters of the value.
                    tableColName = "substring(" + tableName + "."
                        + columnInfo.columnName + ",1,4)";
                    groupOptionSourceId = "countontimeopt";
                    groupId = templatePrefix + "_gnd_" + columnInfo.columnName;
                    createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                        + groupId
                        + "','"
                        + countId
                        + "','"
                        + groupTitle
                        + "','$datespecialgroup$','"
                        + tableColName
                        + "','"
                        + groupOptionSourceId
                        + "')" + lineSeparator;
                }
            }

            // Drops the leading comma, so ",a,b" becomes "a,b"; an empty string is left as it is.
            if (!StringUtil.isEmpty(defaultLeftGroupIds))
                defaultLeftGroupIds = defaultLeftGroupIds.substring(1);
            deleteSql += "delete xt_count_target where count_id = '" + countId
                + "'" + lineSeparator;
            // Targets are visible columns of type "2" or "6" flagged is_required_sum. The third
            // selected value forces 0 for type "6" and otherwise takes decimal_num; the fourth
            // builds table.column for count_type.
            sql = "select colume_name,display_name,case when colume_type='6' then 0 else decimal_num end,table_name +'.'+colume_name from xt_tables_define where table_name = '"
                + quoteLiteral(tableName)
                + "' "
                + "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1' and is_hidden<>'1'";
            selectResult = DbQuery.query(sql);
            String defaultTargets = "";
            // Rows hold four values each, so count << 2 (count * 4) is the start of a row; for
            // example, row 2 begins at index 8.
            for (int count = 0; count < selectResult.length / 4; count++) {
                String targetName = selectResult[count << 2];
                String titleTarget = selectResult[(count << 2) + 1];
                // value_type is the decimal count passed through normalizeDecimal and then
                // formatNumber.
                String valueType = NumberFormatUtil
                    .formatNumber(StringUtil.normalizeDecimal(selectResult[(count << 2)
                        + 2]));
                String countType = selectResult[(count << 2) + 3];
                String targetId = templatePrefix + "_t_" + targetName;
                // A target becomes a default only if the caller listed it and this query also
                // returns it. A column that passed the earlier check but lacks is_required_sum is
                // not included.
                for (int columnIndex = 0; columnIndex < targetColumnNames.length; columnIndex++) {
                    if (targetColumnNames[columnIndex]
                        .equalsIgnoreCase(targetName))
                        defaultTargets += "," + targetId;
                }

                createSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)values ('"
                    + targetId
                    + "','"
                    + countId
                    + "','"
                    + targetName
                    + "','"
                    + titleTarget
                    + "','"
                    + valueType
                    + "','" + countType + "','')" + lineSeparator;
            }

            if (!StringUtil.isEmpty(defaultTargets))
                defaultTargets = defaultTargets.substring(1);
            // A record-count target is always added, using distinct_count over tableName.id. In
            // this method it never joins defaultTargets.
            String targetName = "commontargenum";
            String titleTarget = "记录数";
            String valueType = "0";
            String countType = tableName + ".id";
            String targetId = templatePrefix + "_t_" + targetName;
            createSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function)values ('"
                + targetId
                + "','"
                + countId
                + "','"
                + targetName
                + "','"
                + titleTarget
                + "','"
                + valueType
                + "','"
                + countType
                + "','','distinct_count')"
                + lineSeparator;
            // xt_count_user rows for this count are cleared, but no matching insert is generated.
            deleteSql += "delete xt_count   where id = '" + countId + "'"
                + lineSeparator;
            deleteSql += "delete xt_count_user   where count_id = '" + countId
                + "'" + lineSeparator;
            // The header row ties the count to its list, the qx columns and the defaults gathered
            // above. count_name uses the raw table name rather than the prefix.
            createSql += "insert xt_count (id,count_name,count_title,list_id,qx_bm_cols,qx_ry_cols,default_target_ids,default_head_group,default_left_groups,ifdefine)     values ('"
                + countId
                + "','"
                + tableName
                + "_count','"
                + tableDefine.displayName
                + "统计','"
                + listId
                + "','"
                + qxBmCols
                + "','"
                + qxRyCols
                + "','"
                + defaultTargets
                + "','"
                + defaultHeadGroupId
                + "','"
                + defaultLeftGroupIds
                + "','1')" + lineSeparator;
            deleteSql += "delete xt_count_chart_option where count_id = '"
                + countId + "'" + lineSeparator;
            // Duplicates the chart option rows selected by count_id='' under this count. Each new
            // id is countId concatenated with type and id, so a rerun's delete by countId removes
            // exactly these copies.
            createSql += "insert into xt_count_chart_option(id,count_id,type,name,discription,value) select '"
                + countId
                + "'+type+id,'"
                + countId
                + "',type,name,discription,value from xt_count_chart_option where count_id=''"
                + lineSeparator;

            // The module opens the count page and names this count in display_bill_id.
            String modulId = templatePrefix + "_countModul";
            deleteSql += "   delete  from xt_modul where id =  '" + modulId + "'"
                + lineSeparator;
            createSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( '"
                + modulId
                + "','"
                + tableDefine.displayName
                + "统计','','/emadmin/jsp/common/count.jsp','0','','"
                + countId
                + "','0','5','','"
                + tableDefine.tableName
                + "')"
                + lineSeparator;
            // Grants the admin permission group access to the new module.
            String qxzId = templatePrefix + "_countQxz";
            deleteSql += "delete from xt_qxz_qx where id = '" + qxzId
                + "' and qxz_id='admin' " + lineSeparator;
            createSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
                + qxzId
                + "','admin','"
                + modulId
                + "','4')"
                + lineSeparator;
            // The menu entry uses the caller's id as given and is always written in this path.
            deleteSql += "delete from xt_menu_tree where id = '" + xtmenuId + "'"
                + lineSeparator;
            createSql += "insert into xt_menu_tree (id,name,modul_id) values('"
                + xtmenuId + "','" + tableDefine.displayName + "统计','" + modulId
                + "')" + lineSeparator;
        } catch (Throwable e) {
            // rethrow lets checked exceptions leave the method without a throws clause. The throw
            // keyword makes the compiler treat this path as ending.
            throw rethrow(e);
        }
    }


    /**
     * Builds the script for the caller's column choices and writes it to a file whose name begins
     * with c:count_ followed by the table name and serial, overwriting earlier content. Check
     * failures from buildCountSql propagate before the file is touched.
     */
    public static void writeTemplateFile(String tableName, String dateColumnName,
        String targetColumnNames, String headGroupColumnName,
        String bodyGroupColumnNames, String autoUpdateGroup,
        String fileSerialNo, String xtmenuId)
        throws IOException
    {
        // The refresh runs with the menu id first, before any column check.
        UserQxRefresher.refresh(xtmenuId);
        // The prefix is the table name alone when no serial is given, or the table name plus the
        // serial otherwise, so several templates for one table get distinct ids.
        if (StringUtil.isEmpty(fileSerialNo))
            templatePrefix = tableName;
        else
            templatePrefix = tableName + fileSerialNo;
        buildCountSql(tableName, dateColumnName, targetColumnNames,
            headGroupColumnName, bodyGroupColumnNames, autoUpdateGroup,
            xtmenuId);
        String fileName = "c:count_" + tableName + fileSerialNo;
        File file = new File(fileName);
        // Creates the file if it is missing. The FileOutputStream opened below then truncates any
        // existing content.
        if (!file.exists())
        {
            file.createNewFile();
        }
        try {
            // Each println adds the platform line separator after text that already ends in CRLF,
            // so the header lines come out separated by blank lines.
            PrintWriter out = new java.io.PrintWriter(
                new java.io.FileOutputStream(fileName));
            out.println(lineSeparator + "--******************************************---"
                    + lineSeparator);
            out.println("--**--------------------------------------**---"
                    + lineSeparator);
            out.println("--**--------------------------------------**---"
                    + lineSeparator);
            out.println("--**----删除统计模板信息----"+tableName+"----------**---"
                    + lineSeparator);
            // Stamps the header with the time returned by StringUtil.currentTime.
            out.println("--**-------------- "+StringUtil.currentTime()+" -------------**---"
                    + lineSeparator);
            out.println("--**--------------------------------------**---"
                    + lineSeparator);
            out.println("--******************************************---"
                + lineSeparator);
            out.println("-------deleteSql--开始----" + lineSeparator);
            // The delete block is written before the create block, so a rerun clears the old ids
            // before inserting them again.
            out.println(deleteSql);
            out.println("-------deleteSql--结束----" + lineSeparator);
            out.println("--**--------------------------------------**---"
                    + lineSeparator);
            out.println("--**--------------------------------------**---"
                    + lineSeparator);
            out.println("-------创建模板--开始----" + lineSeparator);
            out.println(createSql);
            out.println("-------创建模板--结束----" + lineSeparator);
            out.println("--**--------------------------------------**---"
                    + lineSeparator);
            out.println("--**--------------------------------------**---"
                    + lineSeparator);
            out.close();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Builds the same kind of script without caller choices. Defaults come from per-column flags,
     * the count id is prefix + "_c_", and the result is deleteSql followed by createSql. An
     * unknown table returns an empty string. Sets templatePrefix to the table name, replacing any
     * prefix left by writeTemplateFile.
     */
    public static String generateTemplateSql(String tableName, String listId,
        String qx_bm_cols, String qx_ry_cols, String xtmenuId)
    {
        templatePrefix = tableName;
        deleteSql = "";
        createSql = "";
        int dateColumnIndex = 1000;
        String lowerTableName = tableName.toLowerCase();
        TableDefine tableDefine = TableDefCache.getTableDefine(lowerTableName);
        if (tableDefine == null) {
            return "";
        }
        String countId = templatePrefix + "_c_";
        deleteSql += "delete xt_count_group where count_id = '" + countId
            + "'" + lineSeparator;
        // Option-source columns are included unless they are hidden or have form item type 031,
        // 051 or 052, and come in row_index order. Each row has four values, the fourth being
        // is_default_count.
        String sql = "select display_name,colume_name,item_option_source_id,is_default_count from xt_tables_define where table_name = '"
            + quoteLiteral(tableName)
            + "' and item_option_source_id <> '' "
            + " and  bdxmlx <>'031' and bdxmlx <> '051' and bdxmlx <> '052' and is_hidden<>'1'  order by row_index ";
        String selectResult[] = DbQuery.query(sql);
        String defaultHeadGroupId = "";
        String defaultLeftGroupIds = "";
        for (int count = 0; count < selectResult.length / 4; count++) {
            String groupTitle = selectResult[count << 2];
            String groupColumnName = selectResult[(count << 2) + 1];
            String groupOptionSourceId = selectResult[(count << 2) + 2];
            String groupId = templatePrefix + "_g_" + groupColumnName;
            // Only columns flagged "1" join the default left groups. No head default is ever
            // chosen here, so default_head_group stays empty.
            if (selectResult[(count << 2) + 3].equals("1"))
                defaultLeftGroupIds += "," + groupId;
            createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                + groupId
                + "','"
                + countId
                + "','"
                + groupTitle
                + "','"
                + tableName
                + "','"
                + groupColumnName
                + "','"
                + groupOptionSourceId
                + "')" + lineSeparator;
            if (groupOptionSourceId.equalsIgnoreCase("202")) {
                String shengfenId = groupId + "_sf";
                createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                    + shengfenId
                    + "','"
                    + countId
                    + "','省份','"
                    + tableName
                    + "','"
                    + groupColumnName
                    + "','shengfen')" + lineSeparator;
            }
        }

        // Columns with no option source but sf_tjssfz = '1' become countontimeopt groups. Its
        // option-source filter is the opposite of the first query's, so their _g_ ids do not
        // repeat.
        sql = "select display_name,colume_name,is_default_count from xt_tables_define where table_name = '"
            + quoteLiteral(tableName)
            + "' and is_hidden<>'1' and item_option_source_id= ''  and sf_tjssfz='1'  "
            + "  order by row_index ";
        selectResult = DbQuery.query(sql);
        for (int count = 0; count < selectResult.length / 3; count++) {
            String groupTitle = selectResult[count * 3 + 0];
            String groupColumnName = selectResult[count * 3 + 1];
            String groupOptionSourceId = "countontimeopt";
            String groupId = templatePrefix + "_g_" + groupColumnName;
            if (selectResult[count * 3 + 2].equals("1"))
                defaultLeftGroupIds += "," + groupId;
            createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                + groupId
                + "','"
                + countId
                + "','"
                + groupTitle
                + "','"
                + tableName
                + "','"
                + groupColumnName
                + "','"
                + groupOptionSourceId
                + "')" + lineSeparator;
        }

        // The date column is tableDefine.dateColumn if that names a column, or else the first
        // column of type "3". With neither, the index stays 1000 and no month, quarter or year
        // groups are made.
        String dateColumnName = "";
        for (int count = 0; count < tableDefine.columns.size(); count++) {
            ColumnInfo columnInfo = tableDefine.columns.get(count);
            if (columnInfo.columnName.equalsIgnoreCase(tableDefine.dateColumn)) {
                dateColumnName = columnInfo.columnName;
                dateColumnIndex = count;
                break;
            }
        }

        if (StringUtil.isEmpty(dateColumnName)) {
            for (int i = 0; i < tableDefine.columns.size(); i++) {
                if (tableDefine.columns.get(i).columnType
                    .equalsIgnoreCase("3")) {
                    dateColumnIndex = i;
                    break;
                }
            }

        }
        // Unlike buildCountSql, only type "3" qualifies here and hidden columns are not skipped;
        // summary columns still are.
        for (int count = 0; count < tableDefine.columns.size(); count++) {
            if (tableDefine.columns.get(count).columnType
                .equalsIgnoreCase("3")
                && !tableDefine.columns.get(count).summaryFlag
                    .equalsIgnoreCase("1")) {
                ColumnInfo columnInfo = tableDefine.columns
                    .get(count);
                String groupTitle = columnInfo.displayName;
                String groupColumnName = columnInfo.columnName;
                String groupOptionSourceId = "dateopt";
                String groupId = templatePrefix + "_gd_" + groupColumnName;
                // A dateopt group becomes a default only when the column's defaultCountFlag is
                // "1".
                if (tableDefine.columns.get(count).defaultCountFlag
                    .equals("1"))
                    defaultLeftGroupIds += "," + groupId;
                createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                    + groupId
                    + "','"
                    + countId
                    + "','"
                    + groupTitle
                    + "','"
                    + tableName
                    + "','"
                    + groupColumnName
                    + "','"
                    + groupOptionSourceId
                    + "')" + lineSeparator;
                if (count != dateColumnIndex)
                    continue;
                groupTitle = columnInfo.displayName + "(月份)";
                String tableColName = "substring(" + tableName + "."
                    + columnInfo.columnName + ",6,2)";
                groupOptionSourceId = "017";
                groupId = templatePrefix + "_gdm_" + columnInfo.columnName;
                createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                    + groupId
                    + "','"
                    + countId
                    + "','"
                    + groupTitle
                    + "','$datespecialgroup$','"
                    + tableColName
                    + "','"
                    + groupOptionSourceId
                    + "')" + lineSeparator;
                groupTitle = columnInfo.displayName + "(季度)";
                tableColName = "cast((substring(" + tableName + "."
                    + columnInfo.columnName
                    + ",6,2)-1)/3+1 as varchar(50))";
                groupOptionSourceId = "018";
                groupId = templatePrefix + "_gdq_" + columnInfo.columnName;
                createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                    + groupId
                    + "','"
                    + countId
                    + "','"
                    + groupTitle
                    + "','$datespecialgroup$','"
                    + tableColName
                    + "','"
                    + groupOptionSourceId
                    + "')" + lineSeparator;
                groupTitle = columnInfo.displayName + "(年度)";
                tableColName = "substring(" + tableName + "."
                    + columnInfo.columnName + ",1,4)";
                groupOptionSourceId = "countontimeopt";
                groupId = templatePrefix + "_gnd_" + columnInfo.columnName;
                createSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
                    + groupId
                    + "','"
                    + countId
                    + "','"
                    + groupTitle
                    + "','$datespecialgroup$','"
                    + tableColName
                    + "','"
                    + groupOptionSourceId
                    + "')" + lineSeparator;
            }
        }

        if (!StringUtil.isEmpty(defaultLeftGroupIds))
            defaultLeftGroupIds = defaultLeftGroupIds.substring(1);
        // Targets are cleared by count_id, which covers both the flagged targets and the
        // record-count target.
        deleteSql += "delete xt_count_target where count_id = '" + countId
            + "'" + lineSeparator;
        sql = "select colume_name,display_name,case when colume_type='6' then 0 else decimal_num end,table_name +'.'+colume_name,is_default_count from xt_tables_define where table_name = '"
            + quoteLiteral(tableName)
            + "' "
            + "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1' and is_hidden<>'1'  order by row_index ";
        selectResult = DbQuery.query(sql);
        String targets = "";
        // Rows hold five values each; the fifth is is_default_count, which decides whether the
        // target is a default.
        for (int count = 0; count < selectResult.length / 5; count++) {
            String targetName = selectResult[count * 5 + 0];
            String titleTarget = selectResult[count * 5 + 1];
            String valueType = NumberFormatUtil.formatNumber(StringUtil.normalizeDecimal(selectResult[count * 5 + 2]));
            String countType = selectResult[count * 5 + 3];
            String targetId = templatePrefix + "_t_" + targetName;
            if (selectResult[count * 5 + 4].equals("1"))
                targets += "," + targetId;
            createSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)values ('"
                + targetId
                + "','"
                + countId
                + "','"
                + targetName
                + "','"
                + titleTarget
                + "','"
                + valueType
                + "','" + countType + "','')" + lineSeparator;
        }

        if (!StringUtil.isEmpty(targets))
            targets = targets.substring(1);
        String targetName = "commontargenum";
        String titleTarget = "记录数";
        String valueType = "0";
        String countType = tableName + ".id";
        String targetId = templatePrefix + "_t_" + targetName;
        // When no target is flagged as a default, the record-count target becomes the only
        // default.
        if (StringUtil.isEmpty(targets))
            targets = targetId;
        createSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function)values ('"
            + targetId
            + "','"
            + countId
            + "','"
            + targetName
            + "','"
            + titleTarget
            + "','"
            + valueType
            + "','"
            + countType
            + "','','distinct_count')"
            + lineSeparator;
        // Header and user rows are cleared by this count id before the header is inserted again.
        deleteSql += "delete xt_count   where id = '" + countId + "'"
            + lineSeparator;
        deleteSql += "delete xt_count_user   where count_id = '" + countId
            + "'" + lineSeparator;
        createSql += "insert into xt_count (id,count_name,count_title,list_id,qx_bm_cols,qx_ry_cols,default_target_ids,default_head_group,default_left_groups,ifdefine)     values ('"
            + countId
            + "','"
            + tableName
            + "_count','"
            + tableDefine.displayName
            + "统计','"
            + listId
            + "','"
            + qx_bm_cols
            + "','"
            + qx_ry_cols
            + "','"
            + targets
            + "','"
            + defaultHeadGroupId
            + "','"
            + defaultLeftGroupIds
            + "','1')" + lineSeparator;
        deleteSql += "delete xt_count_chart_option   where count_id = '"
            + countId + "'" + lineSeparator;
        createSql += "insert into xt_count_chart_option(id,count_id,type,name,discription,value) select '"
            + countId
            + "'+type+id,'"
            + countId
            + "',type,name,discription,value from xt_count_chart_option where count_id=''"
            + lineSeparator;
        String modulId = templatePrefix + "_countModul";
        deleteSql += "   delete  from xt_modul where id =  '" + modulId + "'"
            + lineSeparator;
        createSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( '"
            + modulId
            + "','"
            + tableDefine.displayName
            + "统计','','/emadmin/jsp/common/count.jsp','0','','"
            + countId
            + "','0','5','','"
            + tableDefine.tableName
            + "')"
            + lineSeparator;
        // This permission id ends in _countQxzQx rather than _countQxz, so the two builders write
        // different xt_qxz_qx rows for the same prefix.
        String qxzqxId = templatePrefix + "_countQxzQx";
        deleteSql += "delete from xt_qxz_qx where id = '" + qxzqxId
            + "' and qxz_id='admin' " + lineSeparator;
        createSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
            + qxzqxId
            + "','admin','"
            + modulId
            + "','4')" + lineSeparator;
        // The menu entry is written only when a menu id is given. It uses a fixed title instead of
        // the table's display name.
        if (!StringUtil.isEmpty(xtmenuId)) {
            deleteSql += "delete from xt_menu_tree where id = '" + xtmenuId
                + "'" + lineSeparator;
            createSql += "insert into xt_menu_tree (id,name,modul_id) values('"
                + xtmenuId + "','" + "综合统计" + "','" + modulId + "')"
                + lineSeparator;
        }
        // Every delete comes before every insert in the returned text.
        return deleteSql + createSql;
    }

    // Doubles single quotes so the value stays inside a quoted SQL literal
    private static String quoteLiteral(String value) {
        // null is returned as null. Example: O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged,
        // checked or not. Callers write throw rethrow(e) so the compiler sees that the path ends.
        throw (T) thrown;
    }
}
