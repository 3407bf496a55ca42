/*
 * Loads the stored definition of one table and its ordered column definitions, answers lookups on
 * them, and turns them back into SQL. loadTable, or init when nothing is loaded yet, reads the
 * xt_tables row and the enabled xt_tables_define rows through DbQuery and fills the fields and the
 * columns list. Nearly every instance lookup loops over columns, so columns must be loaded first.
 * toSqlScript writes the table row back as a delete-and-insert script, and buildSchemaSql compares
 * the columns with the live database to emit create or alter table text. Static helpers pick an
 * unused table name and build join text and join conditions from TableRelationCache, and failures
 * surface unchecked through sneakyThrow.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import com.lf.lfbase.messaging.NumberFormatUtil;

public final class TableDefine {

    public String tableName;
    public String displayName;
    public String enabledControl;
    public String approvalFlag;
    public String closeFlag;
    public String recordFlag;
    private String autoFlag;
    public String autoKeyword;
    private String settleFlag;
    public String enableFlag;
    public String nameColumn;
    public String dateColumn;
    /**
     * Split from the comma-separated log_cols value by loadTable, and joined back with commas by
     * toSqlScript; loadTable and copy set an empty array rather than null when there is nothing.
     */
    public String[] logColumns;
    public String businessFlag;
    private String businessCodeTitle;
    private String businessOperatorTitle;
    public String operateFlag;
    /**
     * isPcVisible compares this value with "1".
     */
    public String copyCount;
    public String summaryFlag;
    public String closingFlag;
    private String redFlag;
    /**
     * Comma-separated list that loadTable extends so it contains nameColumn.
     */
    private String mainColumns;
    public String tableType;

    /**
     * Ordered by row_index as loaded; when the table declares no primary key, a synthetic "id"
     * column sits at position 0 ahead of the stored rows.
     */
    public ArrayList<ColumnInfo> columns;

    public String printType;
    public String printLines;
    public String printColumns;
    public String headers;
    /**
     * getSummaryColumns reads this as a comma-separated list of column names to leave out.
     */
    public String footers;

    /**
     * Space-separated in storage; its length fixes how many approval steps loadTable builds
     * conditions for.
     */
    private String[] workflowTitles;
    /**
     * Per-step filter texts separated by "$^#"; an empty or absent entry makes loadTable use the
     * default step condition.
     */
    private String workflowFilters;
    /**
     * One condition per workflow title, built by loadTable.
     */
    private String[] approvalConditions;
    /**
     * One condition per workflow title, built by loadTable; the last step's entry has no clause
     * about a later step.
     */
    private String[] approvalNextConditions;

    public String workflowFlag;
    public String updateFlag;
    public String listDefineName;
    private String tableKind;
    public String printFlag;
    public String createImportFlag;

    /**
     * Returns baseName when no xt_tables row has that name, otherwise the first free name with a
     * numeric suffix; for example, if "t" and "t0" exist and "t1" does not, the result is "t1".
     */
    public static String uniqueTableName(String baseName) {
        String name = baseName;
        String sql = "select table_name from xt_tables where table_name = '" + name + "'";
        String[] rows;
        if ((rows = DbQuery.query(sql)) != null && rows.length > 0) {
            // Starts at -1 so the first increment in the loop probes suffix 0.
            int suffix = -1;

            // probe name0, name1, ... until a free table name is found
            while (rows != null && rows.length > 0) {
                ++suffix;
                sql = "select table_name from xt_tables where table_name = '" + name + String.valueOf(suffix) + "'";
                rows = DbQuery.query(sql);
            }

            // suffix now holds the first number whose name query came back empty or null.
            return name + String.valueOf(suffix);
        } else {
            return name;
        }
    }

    /**
     * Finds the first column whose name matches ignoring case and builds a new ColumnInfo with
     * each listed field assigned from it, so later changes to the returned object do not touch the
     * stored column; null when no column matches.
     */
    public final ColumnInfo copyColumn(String columnName) {
        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).columnName.equalsIgnoreCase(columnName)) {
                ColumnInfo source = this.columns.get(index);
                ColumnInfo result;
                (result = new ColumnInfo()).id = source.id;
                result.tableName = source.tableName;
                result.rowIndex = source.rowIndex;
                result.columnName = source.columnName;
                result.displayName = source.displayName;
                result.columnType = source.columnType;
                result.defaultValue = source.defaultValue;
                result.requiredFlag = source.requiredFlag;
                result.uniqueFlag = source.uniqueFlag;
                result.indexFlag = source.indexFlag;
                result.readonlyFlag = source.readonlyFlag;
                result.itemNoSourceId = source.itemNoSourceId;
                result.primaryFlag = source.primaryFlag;
                result.itemOptionSourceId = source.itemOptionSourceId;
                result.hiddenFlag = source.hiddenFlag;
                result.deptRightFlag = source.deptRightFlag;
                result.personRightFlag = source.personRightFlag;
                result.listKeywordFlag = source.listKeywordFlag;
                result.listFilterFlag = source.listFilterFlag;
                result.listFlag = source.listFlag;
                result.summaryFlag = source.summaryFlag;
                result.formFlag = source.formFlag;
                result.detailFlag = source.detailFlag;
                result.systemDefineFlag = source.systemDefineFlag;
                result.listOrderFlag = source.listOrderFlag;
                result.listOrderType = source.listOrderType;
                result.enabled = source.enabled;
                result.importFlag = source.importFlag;
                result.finalDefine = source.finalDefine;
                result.multiColumnUnique = source.multiColumnUnique;
                result.formItemType = source.formItemType;
                result.dateDemo = source.dateDemo;
                result.autoKeyword = source.autoKeyword;
                result.requiredSumFlag = source.requiredSumFlag;
                result.uploadMainColName = source.uploadMainColName;
                result.uploadMainColTitle = source.uploadMainColTitle;
                result.uploadMainColType = source.uploadMainColType;
                result.itemOptionSourceName = source.itemOptionSourceName;
                result.pinyinFlag = source.pinyinFlag;
                result.itemTypeCode = source.itemTypeCode;
                result.totalLineFlag = source.totalLineFlag;
                result.colLine = source.colLine;
                result.statisticFlag = source.statisticFlag;
                result.printFlag = source.printFlag;
                result.autocompleteType = source.autocompleteType;
                result.defaultFilterFlag = source.defaultFilterFlag;
                result.size = source.size;
                result.defaultListFlag = source.defaultListFlag;
                result.selectedFlag = source.selectedFlag;
                result.defaultCountFlag = source.defaultCountFlag;
                result.defaultCountHeaderFlag = source.defaultCountHeaderFlag;
                result.listValueTemplate = source.listValueTemplate;
                result.detailValueTemplate = source.detailValueTemplate;
                result.subDefaultFilterFlag = source.subDefaultFilterFlag;
                result.subListFlag = source.subListFlag;
                result.mobileListFlag = source.mobileListFlag;
                result.allowRelationModifyFlag = source.allowRelationModifyFlag;
                result.allowApprovedModifyFlag = source.allowApprovedModifyFlag;
                result.mobileAddFlag = source.mobileAddFlag;
                result.mobileUpdateFlag = source.mobileUpdateFlag;
                result.mobileDetailFlag = source.mobileDetailFlag;
                return result;
            }
        }

        return null;
    }

    /**
     * Returns the first column whose itemTypeCode equals "011" ignoring case, or null; each
     * column's itemTypeCode must be non-null for the loop to pass it.
     */
    public final ColumnInfo findEntryColumn() {
        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).itemTypeCode.equalsIgnoreCase("011")) {
                return this.columns.get(index);
            }
        }

        return null;
    }

    /**
     * Returns the first column whose importFlag is "1", in columns order, or null when none is
     * flagged.
     */
    public final ColumnInfo findImportColumn() {
        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).importFlag.equalsIgnoreCase("1")) {
                return this.columns.get(index);
            }
        }

        return null;
    }

    /**
     * Same search and result as findImportColumn: the first column with importFlag "1", or null.
     */
    public final ColumnInfo findImportColumnAgain() {
        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).importFlag.equalsIgnoreCase("1")) {
                return this.columns.get(index);
            }
        }

        return null;
    }

    /**
     * Unlike findColumn, an unknown name yields an empty string rather than null, so callers can
     * print the result directly.
     */
    public final String getColumnDescription(String columnName) {
        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).columnName.equalsIgnoreCase(columnName)) {
                return this.columns.get(index).displayName;
            }
        }

        return "";
    }

    /**
     * Builds a three-statement script, each statement ended by CRLF: remove the xt_tables row,
     * remove every xt_tables_define row of the table, then insert the xt_tables row again from
     * these fields.
     */
    public final String toSqlScript() {
        String script = "";
        String lineBreak = "\r\n";
        // Both deletes run before the insert so replaying the script over an existing definition
        // leaves a single row; the column definitions are removed but not re-inserted here.
        String sql = "delete xt_tables where table_name = '" + this.tableName + "'";
        script = script + sql + lineBreak;
        sql = "delete  xt_tables_define where table_name = '" + this.tableName + "'";
        script = script + sql + lineBreak;
        // The id and table_name values both take tableName, and the value order must follow the
        // column list exactly, because loadTable reads shbz into approvalFlag, xgbz into
        // updateFlag, type into tableType and table_type into tableKind. Only displayName and the
        // two title fields go through escapeSql. logColumns is joined with commas and
        // workflowTitles with spaces, the same separators loadTable splits on.
        sql = "insert into xt_tables (id,                    table_name     ,display_name   ,enabled_control,shbz           ,jzbz           ,jlbz           ,xgbz           ,zdbz           ,autokeyword    ,jiezbz         ,qykz           ,name_col       ,date_col       ,log_cols       ,ywybz          ,ywbm_col_title ,ywy_col_title  ,czbz           ,cpfzhs         ,hzbz         ,gbbz         ,hongzibz         ,zycols         ,type         ,print_type         ,print_lines         ,print_cols         ,headers         ,footers         ,workflow_titles         ,workflow_filters         ,is_workflow         ,list_define_name\t ,table_type\t ,printbz\t ,description ,   is_create_import )values('" + this.tableName + "'," + "'" + this.tableName + "'," + "'" + StringUtil.escapeSql(this.displayName) + "'," + "'" + this.enabledControl + "'," + "'" + this.approvalFlag + "'," + "'" + this.closeFlag + "'," + "'" + this.recordFlag + "'," + "'" + this.updateFlag + "'," + "'" + this.autoFlag + "'," + "'" + this.autoKeyword + "'," + "'" + this.settleFlag + "'," + "'" + this.enableFlag + "'," + "'" + this.nameColumn + "'," + "'" + this.dateColumn + "'," + "'" + StringUtil.join(this.logColumns, ",") + "'," + "'" + this.businessFlag + "'," + "'" + StringUtil.escapeSql(this.businessCodeTitle) + "'," + "'" + StringUtil.escapeSql(this.businessOperatorTitle) + "'," + "'" + this.operateFlag + "'," + "'" + this.copyCount + "'," + "'" + this.summaryFlag + "'," + "'" + this.closingFlag + "'," + "'" + this.redFlag + "'," + "'" + this.mainColumns + "'," + "'" + this.tableType + "'," + "'" + this.printType + "'," + "'" + this.printLines + "'," + "'" + this.printColumns + "'," + "'" + this.headers + "'," + "'" + this.footers + "'," + "'" + StringUtil.join(this.workflowTitles, " ") + "'," + "'" + this.workflowFilters + "'," + "'" + this.workflowFlag + "'," + "'" + this.listDefineName + "'," + "'" + this.tableKind + "',";
        // Fills the last three columns: printbz, an empty description, and is_create_import,
        // closing the insert that started on the line before.
        script = script + sql + "'" + this.printFlag + "'," + "'" + "'," + "'" + this.createImportFlag + "'" + ")";
        return script + lineBreak;
    }

    /**
     * Returns a new definition holding the same field values; logColumns is copied into a new
     * array and columns into a new list, but the ColumnInfo objects in it, workflowTitles and both
     * condition arrays are the same instances as in this object. columns must be non-null here.
     */
    public final TableDefine copy() {
        TableDefine result;
        (result = new TableDefine()).tableName = this.tableName;
        result.displayName = this.displayName;
        result.enabledControl = this.enabledControl;
        result.approvalFlag = this.approvalFlag;
        result.closeFlag = this.closeFlag;
        result.recordFlag = this.recordFlag;
        result.updateFlag = this.updateFlag;
        result.autoFlag = this.autoFlag;
        result.autoKeyword = this.autoKeyword;
        result.settleFlag = this.settleFlag;
        result.enableFlag = this.enableFlag;
        result.nameColumn = this.nameColumn;
        result.dateColumn = this.dateColumn;
        result.listDefineName = this.listDefineName;
        result.tableKind = this.tableKind;
        result.printFlag = this.printFlag;
        result.createImportFlag = this.createImportFlag;
        // A null logColumns becomes an empty array in the copy, matching what loadTable stores
        // when log_cols is empty.
        if (this.logColumns != null) {
            result.logColumns = new String[this.logColumns.length];

            for(int index = 0; index < this.logColumns.length; ++index) {
                result.logColumns[index] = this.logColumns[index];
            }
        } else {
            result.logColumns = new String[0];
        }

        result.businessFlag = this.businessFlag;
        result.businessCodeTitle = this.businessCodeTitle;
        result.businessOperatorTitle = this.businessOperatorTitle;
        result.operateFlag = this.operateFlag;
        result.copyCount = this.copyCount;
        result.summaryFlag = this.summaryFlag;
        result.closingFlag = this.closingFlag;
        result.redFlag = this.redFlag;
        result.mainColumns = this.mainColumns;
        result.tableType = this.tableType;
        result.printType = this.printType;
        result.printLines = this.printLines;
        result.printColumns = this.printColumns;
        result.headers = this.headers;
        result.footers = this.footers;
        // Array references are assigned, so the copy and this object share these three arrays.
        result.workflowTitles = this.workflowTitles;
        result.workflowFilters = this.workflowFilters;
        result.approvalConditions = this.approvalConditions;
        result.approvalNextConditions = this.approvalNextConditions;
        result.workflowFlag = this.workflowFlag;
        // A new list, so adding or removing columns on the copy leaves this object's list intact,
        // while edits to a shared ColumnInfo show in both.
        result.columns = new ArrayList();

        for(int index = 0; index < this.columns.size(); ++index) {
            result.columns.add(this.columns.get(index));
        }

        return result;
    }

    /**
     * For each comma-separated name, gives its 1-based position in columns as a string, or "0"
     * when no column matches; for example, with columns id, code, name, input "name,x" yields
     * ["3", "0"]. Returns null when the split gives nothing.
     */
    public final String[] getColumnIndexes(String columnNames) {
        String[] names;
        if ((names = StringUtil.split(columnNames, ",")) != null && names.length > 0) {
            String[] indexes = new String[names.length];

            for(int index = 0; index < names.length; ++index) {
                int position = 0;

                for(int columnIndex = 0; columnIndex < this.columns.size(); ++columnIndex) {
                    if (names[index].equalsIgnoreCase(this.columns.get(columnIndex).columnName)) {
                        // Adds 1 so that 0 stays free to mean not found; the synthetic id column,
                        // when present, takes position 1.
                        position = columnIndex + 1;
                        break;
                    }
                }

                indexes[index] = Integer.toString(position);
            }

            return indexes;
        } else {
            return null;
        }
    }

    /**
     * Case-insensitive membership test against logColumns; a null array simply yields false.
     */
    public final boolean isLogColumn(String columnName) {
        for(int index = 0; this.logColumns != null && index < this.logColumns.length; ++index) {
            if (this.logColumns[index].equalsIgnoreCase(columnName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks in order and returns at the first match: an empty name is false; a name in the
     * comma-separated AppConfig.systemColumnList, text containing a single quote, or a defined
     * column name is true. Anything else is true only if the database accepts it as a select
     * expression on this table.
     */
    public final boolean isValidColumn(String columnName) {
        if (StringUtil.isEmpty(columnName)) {
            return false;
        }

        // The system list is split again on every call, so changes to AppConfig.systemColumnList
        // take effect at once.
        String[] systemColumns = StringUtil.split(AppConfig.systemColumnList, ",");
        for(int index = 0; index < systemColumns.length; ++index) {
            if (systemColumns[index].equalsIgnoreCase(columnName)) {
                return true;
            }
        }

        // Text with a quote is accepted without any lookup, so quoted literals pass as columns.
        if (columnName.indexOf("'") >= 0) {
            return true;
        }

        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).columnName.equalsIgnoreCase(columnName)) {
                return true;
            }
        }

        // probe the database: the expression is valid if the query runs
        try {
            // Uses T-SQL top 1 to keep the probe to one row; the result is ignored, and any
            // exception, whatever its cause, makes the name invalid.
            DbQuery.query(" select top 1 " + columnName + " from  " + this.tableName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits the comma-separated names and stops at the first one isValidColumn rejects, throwing
     * an exception whose message names this table and that column; empty input returns without
     * checks.
     */
    public final void checkColumns(String columnNames) {
        try {
            if (StringUtil.isEmpty(columnNames)) {
                return;
            }

            String[] names = StringUtil.split(columnNames, ",");

            for(int index = 0; index < names.length; ++index) {
                if (!this.isValidColumn(names[index])) {
                    throw new Exception("在[" + this.tableName + "]表中[" + names[index] + "]字段不存在！");
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the caught exception unchanged without wrapping it, so callers see the
            // original exception type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fills every field from the xt_tables row for name and rebuilds columns from the enabled
     * xt_tables_define rows. If no xt_tables row exists, nothing is changed and no error is
     * raised. If the row exists but no enabled column rows do, it throws a message containing the
     * name. DbQuery returns values flattened row after row, so row[0] to row[35] follow the select
     * list of the first row.
     */
    public final void loadTable(String name) {
        try {
            // A reused 60-slot buffer, one slot per select-list column of the column query; it is
            // refilled for each row before ColumnInfo.load sees it.
            String[] columnValues = new String[60];
            String tableSql = "select table_name,display_name,enabled_control ,shbz,jzbz,jlbz,zdbz,autokeyword,jiezbz,qykz  ,name_col ,date_col,log_cols,ywybz,ywbm_col_title,ywy_col_title,czbz,cpfzhs,hzbz,gbbz,hongzibz,zycols,type,print_type, print_lines,print_cols, headers,footers,workflow_titles,workflow_filters,is_workflow,xgbz,list_define_name,table_type,printbz,is_create_import from xt_tables where  table_name='" + name + "'";
            String[] row;
            // The table name queried, not the argument, is stored, after normalize, in tableName.
            if ((row = DbQuery.query(tableSql)) != null && row.length > 0) {
                this.tableName = StringUtil.normalize(row[0]);
                this.displayName = StringUtil.normalize(row[1]);
                this.enabledControl = StringUtil.normalize(row[2]);
                this.approvalFlag = StringUtil.normalize(row[3]);
                this.closeFlag = StringUtil.normalize(row[4]);
                this.recordFlag = StringUtil.normalize(row[5]);
                this.autoFlag = StringUtil.normalize(row[6]);
                this.autoKeyword = row[7];
                this.settleFlag = StringUtil.normalize(row[8]);
                this.enableFlag = StringUtil.normalize(row[9]);
                this.nameColumn = StringUtil.normalize(row[10]);
                this.dateColumn = StringUtil.normalize(row[11]);
                // Empty log_cols gives an empty array so isLogColumn and toSqlScript never see
                // null.
                if (!StringUtil.isEmpty(row[12])) {
                    this.logColumns = StringUtil.split(row[12], ",");
                } else {
                    this.logColumns = new String[0];
                }

                this.businessFlag = StringUtil.normalize(row[13]);
                this.businessCodeTitle = StringUtil.normalize(row[14]);
                this.businessOperatorTitle = StringUtil.normalize(row[15]);
                this.operateFlag = StringUtil.normalize(row[16]);
                this.copyCount = StringUtil.normalize(row[17]);
                this.summaryFlag = StringUtil.normalize(row[18]);
                this.closingFlag = StringUtil.normalize(row[19]);
                this.redFlag = StringUtil.normalize(row[20]);
                this.mainColumns = StringUtil.normalize(row[21]);
                this.tableType = StringUtil.normalize(row[22]);
                this.printType = StringUtil.normalize(row[23]);
                this.printLines = StringUtil.normalize(row[24]);
                this.printColumns = StringUtil.normalize(row[25]);
                this.headers = StringUtil.normalize(row[26]);
                this.footers = StringUtil.normalize(row[27]);
                // An empty workflow_titles gives zero approval steps, and both condition arrays
                // below end up empty.
                if (!StringUtil.isEmpty(row[28])) {
                    this.workflowTitles = StringUtil.split(row[28], " ");
                } else {
                    this.workflowTitles = new String[0];
                }

                this.workflowFilters = StringUtil.normalize(row[29]);
                this.workflowFlag = StringUtil.normalize(row[30]);
                this.updateFlag = StringUtil.normalize(row[31]);
                this.listDefineName = StringUtil.normalize(row[32]);
                this.tableKind = StringUtil.normalize(row[33]);
                this.printFlag = StringUtil.normalize(row[34]);
                this.createImportFlag = StringUtil.normalize(row[35]);
                // Both arrays are sized by the titles, so filter entries past the last title are
                // ignored.
                this.approvalConditions = new String[this.workflowTitles.length];
                this.approvalNextConditions = new String[this.workflowTitles.length];
                // Position step of this split supplies the filter for approval step step, counting
                // from 0.
                String[] filters = StringUtil.split(this.workflowFilters, "$^#");

                // per approval step: a configured filter or the default pending/next-step conditions
                for(int step = 0; step < this.approvalConditions.length; ++step) {
                    if (step < filters.length && !StringUtil.isEmpty(filters[step])) {
                        this.approvalConditions[step] = filters[step];
                    } else {
                        // Default for step k (0-based) is that stage k+1 is not yet approved and,
                        // from the second step on, that stage k is approved; with three titles and
                        // no filters, step 1 gets " xt_sh_2_shzt<>'1' and  xt_sh_1_shzt='1'".
                        this.approvalConditions[step] = " xt_sh_" + String.valueOf(step + 1) + "_shzt<>'1'";
                        if (step > 0) {
                            this.approvalConditions[step] = this.approvalConditions[step] + " and  xt_sh_" + String.valueOf(step) + "_shzt='1'";
                        }
                    }

                    // The next-step condition says stage step+1 is approved and, except for the
                    // last step, stage step+2 is not; with three titles, step 0 gets "
                    // xt_sh_1_shzt='1' and  xt_sh_2_shzt<>'1'" and step 2 gets only "
                    // xt_sh_3_shzt='1'".
                    this.approvalNextConditions[step] = " xt_sh_" + String.valueOf(step + 1) + "_shzt='1'";
                    if (step != this.approvalConditions.length - 1) {
                        this.approvalNextConditions[step] = this.approvalNextConditions[step] + " and  xt_sh_" + String.valueOf(step + 2) + "_shzt<>'1'";
                    }
                }

                // indexOf is a plain substring test; with nameColumn "name", "code" becomes
                // "code,name", while "code,name" is left as it is.
                if (this.mainColumns.indexOf(this.nameColumn) < 0) {
                    this.mainColumns = this.mainColumns + "," + this.nameColumn;
                }

                String columnSql = "select id ,table_name,row_index,colume_name,(case when user_define_name<>'' then user_define_name else display_name end) display_name,colume_type,default_value,is_required,is_unique,is_index,is_primary,is_readonly,is_hidden,item_no_source_id,item_option_source_id,is_qx_bm,is_qx_ry,is_add,is_update,is_detail,is_list,is_list_keyword_item,is_list_filter,is_list_order,list_order_type,enabled,xtdefaultdefine,finaldefine,multicolumn_unique,bdxmlx,datedemo,autokeyword,is_required_sum,upload_main_col_name,upload_main_col_title,upload_main_col_type,decimal_num,item_option_source_name,is_pyzj,is_total_line,col_line,sf_tjssfz,is_print,autocomplete_type,is_default_filter,is_default_list,is_default_count,is_default_count_header,list_value_template,detail_value_template,is_sub_default_filter,is_sub_list,sys_item_type,user_define_name,allow_shenhe_modify,is_add_m,is_update_m,is_detail_m,is_list_m,allow_qguanlian_modify  from xt_tables_define where table_name='" + name + "' and enabled='1' order by row_index ";
                String[] columnRows;
                // At least 60 values means at least one enabled row; the rows come back ordered by
                // row_index, and that order becomes the order of columns.
                if ((columnRows = DbQuery.query(columnSql)) != null && columnRows.length >= 60) {
                    // This count is not limited to enabled rows, so a disabled row marked primary
                    // still keeps the synthetic id column out.
                    String[] primaryCount = DbQuery.query("select count(*) from xt_tables_define where is_primary = '1' and table_name='" + name + "'");
                    this.columns = new ArrayList();
                    // no declared primary key: add a default "id" key column
                    if (primaryCount == null || primaryCount.length <= 0 || primaryCount[0].equalsIgnoreCase("0")) {
                        ColumnInfo idColumn;
                        (idColumn = new ColumnInfo()).rowIndex = "0";
                        idColumn.columnName = "id";
                        idColumn.primaryFlag = "1";
                        idColumn.displayName = "primary key";
                        idColumn.hiddenFlag = "1";
                        idColumn.listFlag = "1";
                        idColumn.detailFlag = "1";
                        idColumn.formFlag = "1";
                        idColumn.systemDefineFlag = "1";
                        idColumn.columnType = "1";
                        idColumn.tableName = name;
                        this.columns.add(idColumn);
                    }

                    // Integer division gives the row count; for example, 180 values give three
                    // ColumnInfo objects, taken from values 0-59, 60-119 and 120-179.
                    for(int rowIndex = 0; rowIndex < columnRows.length / 60; ++rowIndex) {
                        for(int valueIndex = 0; valueIndex < 60; ++valueIndex) {
                            columnValues[valueIndex] = columnRows[rowIndex * 60 + valueIndex];
                        }

                        ColumnInfo column;
                        (column = new ColumnInfo()).load(columnValues);
                        this.columns.add(column);
                    }

                } else {
                    throw new Exception(" 系统中没有找到此表的声明：" + name);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** 确保字段定义已装入: 没有装入时按表名装入 */
    public final void init() {
        // A null columns is the only not-loaded marker, and a table with no xt_tables row leaves
        // it null even after this call.
        if (this.columns == null && !StringUtil.isEmpty(this.tableName)) {
            this.loadTable(this.tableName);
        }
    }

    /**
     * Returns the name of the first column with primaryFlag "1"; after loadTable added the
     * synthetic column, that is "id". Null when no column is flagged.
     */
    public final String getPrimaryKey() {
        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).primaryFlag.equalsIgnoreCase("1")) {
                return this.columns.get(index).columnName;
            }
        }

        return null;
    }

    /**
     * Starts from source.baseSql, or tables[0] when source is null, and appends one left-join
     * clause for each later table. Each table is tried first against tables[0], then against the
     * tables before it from position 1 on, and the first non-empty join from TableRelationCache is
     * used. For [a, b, c] where c relates only to b, c's clause comes from buildLeftJoin(b, c).
     */
    public static String buildJoinSourceSql(JoinSource source, String[] tables) {
        try {
            String sql = source != null ? source.baseSql : tables[0];
            if (tables.length > 1) {
                for(int index = 1; index < tables.length; ++index) {
                    String join;
                    if (StringUtil.isEmpty(join = TableRelationCache.buildLeftJoin(tables[0], tables[index]))) {
                        int found = 0;

                        // Only tables earlier in the array are searched, so a table must come
                        // after the one it joins to.
                        for(int other = 1; other < index; ++other) {
                            String otherJoin;
                            if (!StringUtil.isEmpty(otherJoin = TableRelationCache.buildLeftJoin(tables[other], tables[index]))) {
                                sql = sql + otherJoin;
                                found = 1;
                                break;
                            }
                        }

                        // No relation from tables[0] or any earlier table: throws a message naming
                        // the table.
                        if (found == 0) {
                            throw new Exception(tables[index] + " 没有联接!");
                        }
                    } else {
                        sql = sql + join;
                    }
                }
            }

            return sql;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Works like buildJoinSourceSql, but the first lookup for each table passes baseSql itself as
     * the main table to buildLeftJoin, and the fallback search over earlier tables is the same.
     */
    public static String buildJoinSql(String baseSql, String[] tables) {
        try {
            String sql = baseSql;
            if (tables.length > 1) {
                for(int index = 1; index < tables.length; ++index) {
                    String join;
                    // baseSql serves both as the starting text and as the main-table argument
                    // here.
                    if (StringUtil.isEmpty(join = TableRelationCache.buildLeftJoin(baseSql, tables[index]))) {
                        int found = 0;

                        for(int other = 1; other < index; ++other) {
                            String otherJoin;
                            if (!StringUtil.isEmpty(otherJoin = TableRelationCache.buildLeftJoin(tables[other], tables[index]))) {
                                sql = sql + otherJoin;
                                found = 1;
                                break;
                            }
                        }

                        if (found == 0) {
                            throw new Exception(tables[index] + " 没有联接!");
                        }
                    } else {
                        sql = sql + join;
                    }
                }
            }

            return sql;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds an and-joined list of equality conditions linking tables[0] to each later table;
     * fewer than two tables gives an empty string. For a relation with mainTable a, mainColumn x,
     * subTable b and subColumn y, the result is "a.x=b.y".
     */
    public static String buildRelationSql(String[] tables) {
        try {
            String condition = "";
            if (tables.length > 1) {
                for(int index = 1; index < tables.length; ++index) {
                    // jc_chda is matched by name without a relation lookup: tables[0].ch_id must
                    // equal jc_chda.id.
                    if (tables[index].equalsIgnoreCase("jc_chda")) {
                        if (!StringUtil.isEmpty(condition)) {
                            condition = condition + " and  ";
                        }

                        condition = condition + tables[0] + ".ch_id = " + tables[index] + ".id";
                    } else {
                        RelationInfo relation;
                        if ((relation = TableRelationCache.findRelation(tables[0], tables[index])) == null) {
                            throw new Exception(tables[0] + " " + tables[index] + "的表连接关系没有建立！");
                        }

                        if (!StringUtil.isEmpty(condition)) {
                            condition = condition + " and  ";
                        }

                        // The relation's own table and column names are used, so the condition
                        // follows how the relation was stored, not the order of the arguments.
                        condition = condition + relation.mainTable + "." + relation.mainColumn + "=" + relation.subTable + "." + relation.subColumn;
                    }
                }
            }

            return condition;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Collects the names of columns with selectedFlag "1" as ",code,name" and drops the leading
     * comma, giving "code,name"; an empty string when none is selected.
     */
    public final String getSelectedColumnNames() {
        String names = "";

        for(int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.get(index).selectedFlag.equalsIgnoreCase("1")) {
                names = names + "," + this.columns.get(index).columnName;
            }
        }

        if (!StringUtil.isEmpty(names)) {
            // names is non-empty only if at least one name was added, so the first character is
            // always the leading comma.
            names = names.substring(1);
        }

        return names;
    }

    /**
     * An empty column name or value is returned unchanged. Otherwise the value is formatted by the
     * type of the column whose name matches the first word of columnName. Type "2" passes
     * column.size to NumberFormatUtil.formatNumber, type "6" passes 0, and other types or unknown
     * names return value as given.
     */
    public final String formatValue(String columnName, String value) {
        String[] parts;
        if (StringUtil.isEmpty(columnName)) {
            return value;
        } else {
            // Keeps only the first space-separated word, so "amount a1" is looked up as "amount".
            if ((parts = StringUtil.split(columnName, " ")).length > 1) {
                columnName = parts[0];
            }

            if (StringUtil.isEmpty(value)) {
                return value;
            } else if (!StringUtil.isEmpty(value) && value.equalsIgnoreCase("0E-8")) {
                return "0.00";
            } else {
                for(int index = 0; index < this.columns.size(); ++index) {
                    ColumnInfo column;
                    if ((column = this.columns.get(index)).columnName.equalsIgnoreCase(columnName)) {
                        // Type codes are compared as strings ignoring case, matching how loadTable
                        // stores them.
                        if (column.columnType.equalsIgnoreCase("2")) {
                            return NumberFormatUtil.formatNumber(value, column.size);
                        }

                        if (column.columnType.equalsIgnoreCase("6")) {
                            return NumberFormatUtil.formatNumber(value, 0);
                        }

                        return value;
                    }
                }

                return value;
            }
        }
    }

    /**
     * Returns, in columns order, the columns with listFlag "1" that are not hidden; the raw list
     * holds ColumnInfo objects.
     */
    public final ArrayList getListColumns() {
        ArrayList result = new ArrayList();

        for(int index = 0; index < this.columns.size(); ++index) {
            ColumnInfo column;
            if ((column = this.columns.get(index)).listFlag.equalsIgnoreCase("1") && !column.hiddenFlag.equalsIgnoreCase("1")) {
                result.add(column);
            }
        }

        return result;
    }

    /**
     * Like getListColumns, but selects by formFlag; hidden columns are always left out.
     */
    public final ArrayList getFormColumns() {
        ArrayList result = new ArrayList();

        for(int index = 0; index < this.columns.size(); ++index) {
            ColumnInfo column;
            if ((column = this.columns.get(index)).formFlag.equalsIgnoreCase("1") && !column.hiddenFlag.equalsIgnoreCase("1")) {
                result.add(column);
            }
        }

        return result;
    }

    /**
     * Like getListColumns, but selects by detailFlag; hidden columns are always left out.
     */
    public final ArrayList getDetailColumns() {
        ArrayList result = new ArrayList();

        for(int index = 0; index < this.columns.size(); ++index) {
            ColumnInfo column;
            if ((column = this.columns.get(index)).detailFlag.equalsIgnoreCase("1") && !column.hiddenFlag.equalsIgnoreCase("1")) {
                result.add(column);
            }
        }

        return result;
    }

    /**
     * Returns visible columns with summaryFlag "1" whose names are not in the footers list.
     */
    public final ArrayList getSummaryColumns() {
        ArrayList result = new ArrayList();

        for(int index = 0; index < this.columns.size(); ++index) {
            ColumnInfo column;
            // Commas are wrapped around both sides so only whole names match; with footers
            // "amount,qty", the column "qty" is left out but "am" is not.
            if ((column = this.columns.get(index)).summaryFlag.equalsIgnoreCase("1") && !column.hiddenFlag.equalsIgnoreCase("1") && ("," + this.footers + ",").indexOf("," + column.columnName + ",") < 0) {
                result.add(column);
            }
        }

        return result;
    }

    /**
     * Produces one alter table statement that adds each defined column the live table lacks. It
     * returns "" when no object of type table has this name. It returns just " \r\n " when nothing
     * is missing.
     */
    private String buildAlterSql() {
        String name = this.tableName;
        String[] existing;
        // The existence check is limited to rows of type 'table', unlike the check in
        // buildSchemaSql.
        if ((existing = DbQuery.query("select name from view_table_type where table_type = 'table' and name = '" + name + "'")) != null && existing.length > 0) {
            String extraSql = "";
            String sql = "";
            // Reads the current column names from the SQL Server catalog tables syscolumns and
            // sysobjects, joined on object id.
            String[] existingColumns = DbQuery.query("select a.name colume_name From syscolumns A Inner Join sysobjects D On A.ID=D.ID where d.name = '" + name + "'");
            // Maps each existing column name to itself, so a lookup that returns an empty value
            // marks a column still to add.
            ObjectCache columnCache = new ObjectCache();

            for(int index = 0; index < existingColumns.length; ++index) {
                columnCache.put(existingColumns[index], existingColumns[index]);
            }

            // add only the defined columns that the table does not have yet
            for(int index = 0; index < this.columns.size(); ++index) {
                ColumnInfo column = this.columns.get(index);
                if (StringUtil.isEmpty((String)columnCache.get(column.columnName))) {
                    sql = sql + "   " + column.columnName + "   ";
                    // Type "2" always gets a fixed definition here, bypassing the
                    // xt_inneroption_code lookup done by getSqlType.
                    if (!column.columnType.equalsIgnoreCase("2")) {
                        sql = sql + getSqlType(column.columnType, column.size);
                    } else {
                        // For example, a missing column qty of type "2" gives "   qty
                        // numeric(19, 8)   not null default 0,".
                        sql = sql + "numeric(19, 8)   not null default 0";
                    }

                    sql = sql + ",";
                }
            }

            // After the prefix is added, trimming leaves the trailing comma as the final
            // character, and substring removes it.
            if (!StringUtil.isEmpty(sql)) {
                sql = " alter table " + name + " add  " + sql;
                sql = sql.trim();
                sql = sql.substring(0, sql.length() - 1);
            }

            if (!StringUtil.isEmpty(extraSql)) {
                sql = sql + "\r\n " + extraSql;
            }

            // The trailing blank and CRLF separate this statement from any text a caller appends.
            return sql + " \r\n ";
        }

        return "";
    }

    /**
     * Builds a create table statement listing each column in columns order with its type from
     * getSqlType. Columns with primaryFlag "1" get a primary key clause. Every column, the last
     * one too, is followed by a comma before the closing parenthesis.
     */
    private String buildCreateSql() {
        String name = this.tableName;
        String sql = "";
        String extraSql = "";
        System.out.println(sql);
        sql = sql + "create table " + name + "  (";

        for(int index = 0; index < this.columns.size(); ++index) {
            ColumnInfo column;
            sql = sql + "   " + (column = this.columns.get(index)).columnName + "   ";
            sql = sql + getSqlType(column.columnType, column.size);
            // Each flagged column gets its own primary key clause, so the output has several if
            // several columns are flagged.
            if (column.primaryFlag.equalsIgnoreCase("1")) {
                sql = sql + "  primary key ";
            }

            sql = sql + "  ,   ";
        }

        // The separator after the last column is left in place before the closing parenthesis.
        sql = sql + ")";
        if (!StringUtil.isEmpty(extraSql)) {
            sql = sql + "\r\n" + extraSql;
        }

        sql = sql + " \r\n ";
        return sql;
    }

    /**
     * Chooses create when no object of any type has this table's name, and alter otherwise; an
     * object found that is not of type table makes buildAlterSql return "".
     */
    public final String buildSchemaSql() {
        String sql = "select name from view_table_type where name = '" + this.tableName + "'";
        return DbQuery.query(sql).length == 0 ? this.buildCreateSql() : this.buildAlterSql();
    }

    /**
     * Looks up the column type text for typeCode in xt_inneroption_code under group
     * sqlserverdatatype and returns the first row's text. It throws a message naming the code when
     * no row exists.
     */
    private static String getSqlType(String typeCode, int size) {
        try {
            String sql = "select code_title from xt_inneroption_code where code_value = '" + typeCode + "' and group_name = '" + "sqlserverdatatype" + "'";
            String[] rows;
            if ((rows = DbQuery.query(sql)).length > 0) {
                // The code must still exist in the lookup, but code "4" with size from 201 to 5999
                // gets a sized varchar instead; size 500 gives " varchar(500)   not null default
                // '' ", while size 200 or 6000 uses the stored text.
                return typeCode.equals("4") && size > 200 && size < 6000 ? " varchar(" + String.valueOf(size) + ")   not null default '' " : rows[0];
            } else {
                throw new Exception("表定义中发现数据类型不正确,不存在类型：" + typeCode);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True only when copyCount is "1" and the is_pc setting read through ConfigReader is "1"; both
     * values must be non-null.
     */
    public final boolean isPcVisible() {
        return this.copyCount.equals("1") && ConfigReader.getValue("is_pc").equals("1");
    }

    /**
     * Case-insensitive lookup by name, returning the stored ColumnInfo itself, not a copy; null
     * for an empty name or when nothing matches.
     */
    public final ColumnInfo findColumn(String columnName) {
        if (StringUtil.isEmpty(columnName)) {
            return null;
        } else {
            for(int index = 0; index < this.columns.size(); ++index) {
                ColumnInfo column;
                if ((column = this.columns.get(index)).columnName.equalsIgnoreCase(columnName)) {
                    return column;
                }
            }

            return null;
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so the cast is never checked at
        // run time and the original throwable leaves unchanged. The RuntimeException return type
        // is never produced; it only lets callers write throw sneakyThrow(...) so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
