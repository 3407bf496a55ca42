/*
 * Builds SQL text for list screens described by a ListForm and runs some of it: buildSelectSql
 * turns the form's column definitions into select, group-by and order-by parts, then adds a WHERE
 * filter built from permission filters, module filters, keyword search, a selected value, the
 * enabled flag and relation filters. queryPage runs that select one page at a time, saves the SQL
 * to xt_sql_bak and puts the new row id on the form's sqlKey. queryAllRows runs a key-only variant
 * with no paging, and buildCountSql builds an aggregate variant. getRelationFilter and
 * getDisplayBillFilter supply filter clauses, and getRelationFilter calls getDisplayBillFilter for
 * each related table. The builders write whereClause and the queryOptions noOuter flags back onto
 * the form, so callers read them only after a build.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.PageNavigator;
import com.lf.lfbase.messaging.StringUtil;

/**
 * Has only static methods and no state of its own; all state it writes lives on the ListForm
 * passed in.
 */
public final class SqlQueryBuilder {

	/**
	 * 得到关联关系过滤语句
	 */
	public static String getRelationFilter(String tablename, HttpServletRequest request) {

		// The result is read as a flat array of pairs, a column name and then its related table,
		// so two pairs come back as four strings.
		String sql = "select colume_name, relatetable_name from view_relation_qx_control_display where table_name = '" + tablename.trim() + "'";
		// The neutral " 1=1 " lets callers always append " and " after this result, even when the
		// table has no relations.
		String filter = " 1=1 ";
		String[] result = DbQuery.query(sql);

		// At least one full pair is needed; the loop below steps by two through the pairs.
		if (result != null && result.length >= 2) {
			String condition = "1=1 ";
			for (int i = 0; i < result.length; i = i + 2) {
				// Seeding the IN list with 'notfind' keeps it non-empty, so a related table with
				// no visible ids yields "in ( 'notfind')" rather than an empty list.
				String tabcon = " 'notfind'";
				String column = result[i];
				String relatetable = result[i + 1];
				String relatetablecondition = getDisplayBillFilter(relatetable, request);
				// A related filter that contains "1=1" counts as unrestricted and adds no clause;
				// getDisplayBillFilter returns " 1=1 " when no module matches, so such tables are
				// skipped.
				if (relatetablecondition.indexOf("1=1") < 0) {
					// Each id the related filter allows becomes a quoted item: ids a and b on
					// column dept_id of orders give "orders.dept_id in ( 'notfind','a','b')".
					String selectsql = "select id from " + relatetable + " where " + relatetablecondition;
					String[] relatetableselectStrings = DbQuery.query(selectsql);
					for (int j = 0; relatetableselectStrings != null && j < relatetableselectStrings.length; j++) {
						tabcon += ",'" + relatetableselectStrings[j] + "'";
					}
					condition += " and " + tablename + "." + column + " in (" + tabcon + ")";
				}
			}
			// Starting from "1=1 " makes the string a valid predicate even when every relation was
			// skipped.
			return condition;
		}
		return filter;
	}

	/**
	 * 得到某表对应模块的过滤语句
	 */
	public static String getDisplayBillFilter(String tablename, HttpServletRequest request) {

		// Finds a module of type '3' whose display_bill_id is the table name plus "_List"; its id
		// and display_bill_id come back as the first two strings.
		String sql = "select id,display_bill_id from xt_modul where modul_type = '3' and display_bill_id  = '" + tablename.trim() + "_List'";
		String filter = " 1=1 ";
		String[] result = DbQuery.query(sql);

		if (result != null && result.length >= 2) {
			String modulid = result[0];
			String template = result[1];

			// Only the first matching module is used: its template loads the form, and that form's
			// dept/user columns, scope and roles are turned into a filter against the form's first
			// table.
			ListForm dis_p = BillModuleFactory.loadForm(template);
			return FilterBuilder.buildFilter(dis_p.deptColumns, dis_p.userColumns, dis_p.filterScope, dis_p.filterRoles, request, modulid, dis_p.tables[0]);

		}
		// The same neutral predicate as getRelationFilter, so the result can be joined with " and
		// ".
		return filter;
	}

	/**
	 * 显示，分页查询
	 */
	public static PageNavigator queryPage(ListForm dis_p, HttpServletRequest request, boolean needCount) {
		try {
			// scanMode false, so the select has no one-row limit; paging is left to
			// DbQuery.queryPage.
			String sqlText = buildSelectSql(dis_p, request, false);

			PageNavigator nav = new PageNavigator();
			// pageSize is stored as text on the form; a non-numeric value throws here and is
			// rethrown through sneakyThrow.
			nav.pageSize = Integer.valueOf(dis_p.pageSize);
			nav.pageScale = 1;
			// A missing start_page means the first page; a present but non-numeric one throws.
			nav.currentPage = (request.getParameter("start_page") == null ? 1 : Integer.valueOf(request.getParameter("start_page")));
			// The value is replaced below in both branches of needCount, but a non-numeric
			// sum_count still throws here.
			nav.recordCount = (request.getParameter("sum_count") == null ? -1 : Integer.valueOf(request.getParameter("sum_count")));

			String[][] pageResult = null;
			try {
				if (dis_p.isGroup.equals("1"))
					pageResult = DbQuery.queryPage(sqlText, nav.currentPage, nav.pageSize);
				else
					pageResult = DbQuery.queryPage(sqlText, nav.currentPage, nav.pageSize);
			} catch (Exception ex) {
				// When the database error message contains the fixed marker text, the query is
				// retried with everything from the first lowercase "order by" removed; if that
				// text is absent, indexOf gives -1 and substring throws.
				if (ex.getMessage().indexOf("ORDER BY \u5b50\u53e5\u4e2d") >= 0) {
					if (dis_p.isGroup.equals("1"))
						pageResult = DbQuery.queryPage(sqlText.substring(0, sqlText.indexOf("order by")), nav.currentPage, nav.pageSize);
					else
						pageResult = DbQuery.queryPage(sqlText.substring(0, sqlText.indexOf("order by")), nav.currentPage, nav.pageSize);
				} else
					throw ex;
			}
			// Row 0 of the page result holds the total count in its first cell; without needCount
			// the count is set to 0.
			if (needCount) {
				nav.recordCount = StringUtil.toInt(pageResult[0][0]);
			} else {
				nav.recordCount = 0;
			}
			// Row 1 of the page result holds the page data handed to the caller.
			nav.extras = pageResult[1];

			// The column names are joined with a trailing comma, e.g. columns name and age give
			// "name,age,".
			String item = "";
			for (int i = 0; i < dis_p.columns.size(); i++) {
				item += ((ColumnDef) dis_p.columns.get(i)).columnName + ",";
			}

			String sqlId = StringUtil.newId();
			// The escaped SQL, page number, today's date and column list are stored under a fresh
			// id, and the id is kept on dis_p.sqlKey for the caller.
			sqlText = " insert into xt_sql_bak ( id,sqlbak,pageStart,jlrq,items)values ('"
					+ sqlId + "','" + StringUtil.escapeSql(sqlText) + "','" + nav.currentPage + "','" + StringUtil.today() + "','" + item
					+ "') ";
			DbExecutor.execute(sqlText);
			dis_p.sqlKey = sqlId;
			return nav;
		} catch (Throwable t) {
			// Any failure, checked or not, leaves the method unchanged and unwrapped.
			throw sneakyThrow(t);
		}
	}

	/**
	 * 查询出所有的结果
	 */
	public static PageNavigator queryAllRows(ListForm dis_p, HttpServletRequest request) {
		try {
			String sqlText = "";
			// When filtering is disabled the SQL stays empty and that empty string is still passed
			// to DbQuery.queryRows below.
			if (FilterBuilder.enabled) {

				String table = "";
				String filter = "";
				String column = "";

				ArrayList columns = dis_p.columns;

				// The FROM source comes from the join options and the form's tables; it may hold
				// placeholders that are replaced once the filter is known.
				table = TableDefine.buildJoinSourceSql(dis_p.queryOptions, dis_p.tables);
				UserContext context = UserContext.fromRequest(request);
				// Every filter part ends with " and " so parts can be chained; the last one is
				// trimmed off further down.
				String filter1 = dis_p.permissionFilter.toSql(context);
				if (!StringUtil.isEmpty(filter1)) {
					filter += "  " + filter1 + " and  ";

				}
				// Warning result lists get an extra filter built from the request.
				if (dis_p.tables[0].equalsIgnoreCase("xt_warn_result")) {
					filter += "  " + WarnResultUtil.buildFilter(request) + " and  ";

				}
				String modulId = dis_p.modulId;
				// With no module id on the form, the template's default module is used for the
				// scope filter.
				if (StringUtil.isEmpty(modulId))
					modulId = RequestBillUtil.getDefaultSort(dis_p.template);
				filter1 = FilterBuilder.buildFilter(dis_p.deptColumns, dis_p.userColumns, dis_p.filterScope, dis_p.filterRoles, request, modulId, dis_p.tables[0]);

				filter += "  " + filter1 + " and  ";
				// Keywords are upper-cased and escaped, and at most AppConfig.maxSearchKeys are
				// used; each keyword must match at least one search column.
				if ((dis_p.searchColumns != null) && (!StringUtil.isEmpty(request.getParameter("keyword")))) {
					String[] keys = StringUtil.splitKeywords(request.getParameter("keyword"));
					for (int i = 0; i < keys.length; i++) {
						keys[i] = keys[i].toUpperCase();
						keys[i] = StringUtil.escapeSql(keys[i]);
					}
					int l_End = 0;
					if (keys.length > AppConfig.maxSearchKeys) {
						l_End = AppConfig.maxSearchKeys;
					} else {
						l_End = keys.length;
					}
					// For keyword "ab cd" and search columns name and code this builds "( name
					// like '%AB%' or code like '%AB%' ) and ( name like '%CD%' or code like '%CD%'
					// ) and".
					for (int i = 0; i < l_End; ++i) {
						filter += " ( ";
						for (int j = 0; j < dis_p.searchColumns.length;) {

							if (j < dis_p.searchColumns.length - 1) {
								filter += dis_p.searchColumns[j].columnName + " like '%" + keys[i].trim() + "%' or  ";
							} else {
								filter += dis_p.searchColumns[j].columnName + " like '%" + keys[i].trim() + "%' ";
							}
							j++;
						}
						filter += " ) and ";
					}
				}
				// 关联过滤
				filter += getRelationFilter(dis_p.tables[0], request) + " and ";

				// For "for_count" templates the count table is the last table whose relation from
				// the first table has countFlag "1"; if none does it stays "" and
				// getRelationFilter is called with an empty name.
				if (dis_p.template.indexOf("for_count") >= 0) {
					RelationInfo relation = null;
					String countTable = "";
					for (int i = 0; i < dis_p.tables.length; i++) {
						relation = TableRelationCache.findRelation(dis_p.tables[0], dis_p.tables[i]);
						if (relation != null && relation.countFlag.equalsIgnoreCase("1")) {
							countTable = dis_p.tables[i];

						}
					}
					filter += getRelationFilter(countTable, request) + " and ";

				}

				// After trimming, the filter ends in "and", and cutting three characters removes
				// that trailing connector.
				filter = filter.trim();
				if (filter.endsWith("and")) {
					filter = filter.substring(0, filter.length() - 3);
				}
				if (dis_p.queryOptions != null) {
					// Each _where_filter_ placeholder in the join source becomes " and (filter)",
					// so inner parts of the source get the same filter; the three _no_outer_
					// markers are removed and recorded as flags on the options.
					while (table.indexOf("_where_filter_") >= 0) {
						table = StringUtil.replace(table, "_where_filter_", " and (" + filter + ")");

					}
					if (table.indexOf("_no_outer_where_") >= 0) {
						table = StringUtil.replace(table, "_no_outer_where_", "");
						dis_p.queryOptions.noOuterWhere = true;

					}
					if (table.indexOf("_no_outer_groupby_") >= 0) {
						table = StringUtil.replace(table, "_no_outer_groupby_", "");
						dis_p.queryOptions.noOuterGroupBy = true;

					}
					if (table.indexOf("_no_outer_orderby_") >= 0) {
						table = StringUtil.replace(table, "_no_outer_orderby_", "");
						dis_p.queryOptions.noOuterOrderBy = true;

					}
				}

				// The last column flagged as key wins; with no key column the selected field name
				// stays empty.
				for (int i = 0; i < columns.size(); i++) {
					// 这里循环是为了获得主键字段
					if (((ColumnDef) columns.get(i)).isKey.equalsIgnoreCase("1"))
						column = ((ColumnDef) columns.get(i)).fieldName;
				}

				if (dis_p.template.indexOf("for_count") >= 0) {
					RelationInfo relation = null;
					String countTable = "";
					for (int i = 0; i < dis_p.tables.length; i++) {
						relation = TableRelationCache.findRelation(dis_p.tables[0], dis_p.tables[i]);
						if (relation != null && relation.countFlag.equalsIgnoreCase("1")) {
							countTable = dis_p.tables[i];

						}
					}
					// top 99999999 puts no practical cap on the rows while keeping the TOP form;
					// only the key column of the chosen table is selected.
					sqlText = "select top 99999999  " + countTable + "." + column + " from " + table + "  where 1=1";
				} else {
					sqlText = "select top 99999999  " + dis_p.tables[0] + "." + column + " from " + table + "  where 1=1";
				}

				// extraWhere is added after the trailing "and" was cut, so it needs its own " and
				// " joiner.
				if (!StringUtil.isEmpty(dis_p.extraWhere))
					filter += " and " + dis_p.extraWhere;
				// Here the filter is appended whether or not noOuterWhere was set above.
				if (!StringUtil.isEmpty(filter))
					sqlText += " and " + filter;
			}
			PageNavigator nav = new PageNavigator();
			String[] allResult = null;
			try {
				allResult = DbQuery.queryRows(sqlText);
			} catch (Exception ex) {
				// Same order-by retry as in queryPage, on the whole unpaged SQL.
				if (ex.getMessage().indexOf("ORDER BY \u5b50\u53e5\u4e2d") >= 0) {
					allResult = DbQuery.queryRows(sqlText.substring(0, sqlText.indexOf("order by")));
				} else
					throw ex;
			}
			// The record count is half the number of returned strings, e.g. 10 strings give 5.
			nav.recordCount = allResult.length / 2;
			nav.extras = allResult;

			// Built here as in queryPage, but nothing below reads it.
			String item = "";
			for (int i = 0; i < dis_p.columns.size(); i++) {
				item += ((ColumnDef) dis_p.columns.get(i)).columnName + ",";
			}

			return nav;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the count sql statement
	 */
	public static String buildCountSql(ListForm dis_p, HttpServletRequest request) {
		String selectSql = "";
		String filter = "";
		String groupBy = "";
		String result = "";
		// One select item per column keeps positions aligned with the columns: count_row gives
		// count(*), sumFlag "1" gives sum(alias.field), and any other column gives an empty
		// literal.
		for (int i = 0; i < dis_p.columns.size(); i++) {
			if (((ColumnDef) dis_p.columns.get(i)).fieldName.equals("count_row")) {
				result += " count(*) ,";
			} else if (((ColumnDef) dis_p.columns.get(i)).sumFlag.equalsIgnoreCase("1")) {
				result += " sum(" + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "." + ((ColumnDef) dis_p.columns.get(i)).fieldName + ") ,";
			} else {
				result += "'',";
			}

		}
		// For columns name, amount (summed) and count_row the list becomes "'', sum(t.amount) ,
		// count(*)", and the final SQL adds ",count(*)" after it.
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		selectSql = result;
		UserContext context = UserContext.fromRequest(request);
		String filter1 = dis_p.permissionFilter.toSql(context);
		if (!StringUtil.isEmpty(filter1)) {
			filter += "  " + filter1 + " and  ";

		}
		// Unlike the other builders, the module id here always comes from the template's default,
		// never from dis_p.modulId.
		String modulId = RequestBillUtil.getDefaultSort(dis_p.template);
		filter1 = FilterBuilder.buildFilter(dis_p.deptColumns, dis_p.userColumns, dis_p.filterScope, dis_p.filterRoles, request, modulId, dis_p.tables[0]);

		filter += "  " + filter1 + " and  ";
		// The keyword filter is built the same way as in queryAllRows.
		if ((dis_p.searchColumns != null) && (!StringUtil.isEmpty(request.getParameter("keyword")))) {
			String[] keys = StringUtil.splitKeywords(request.getParameter("keyword"));
			for (int i = 0; i < keys.length; i++) {
				keys[i] = StringUtil.escapeSql(keys[i].toUpperCase());
			}
			int l_End = 0;
			if (keys.length > AppConfig.maxSearchKeys) {
				l_End = AppConfig.maxSearchKeys;
			} else {
				l_End = keys.length;
			}
			for (int i = 0; i < l_End; ++i) {
				filter += " ( ";
				for (int j = 0; j < dis_p.searchColumns.length;) {

					if (j < dis_p.searchColumns.length - 1) {
						filter += dis_p.searchColumns[j].columnName + " like '%" + keys[i].trim() + "%' or  ";
					} else {
						filter += dis_p.searchColumns[j].columnName + " like '%" + keys[i].trim() + "%' ";
					}
					j++;
				}
				filter += " ) and ";
			}
		}
		if (!StringUtil.isEmpty(dis_p.extraWhere)) {
			filter += "   " + dis_p.extraWhere + " and ";
		}

		// The selected value is read from the request for the first table and applies only when it
		// names a different table that has a related column on the first table.
		SelectedValue selected = SelectedValue.fromRequest(request, dis_p.tables[0]);
		if (!StringUtil.isEmpty(selected.table)) {

			// Fuzzy code tables match by prefix, so value 0101 becomes "col like '0101%'"; other
			// tables need an exact match.
			boolean bfuzzy = CodeTable.isFuzzyCode(selected.table);
			String relateColumn = null;
			if (!selected.table.equalsIgnoreCase(dis_p.tables[0])
					&& !StringUtil.isEmpty(relateColumn = TableRelationCache.getRelatedColumn(selected.table, dis_p.tables[0]))) {

				// 存在于本单据的多对一关联表
				if (bfuzzy)
					filter += " " + relateColumn + " like '" + StringUtil.escapeSql(selected.value) + "%' and ";
				else
					filter += " " + relateColumn + " = '" + StringUtil.escapeSql(selected.value) + "' and ";
			}
		}
		// Forms with enabledFlag "1" show only rows whose enabled column is '1'.
		if (dis_p.enabledFlag.equalsIgnoreCase("1")) {
			filter += " enabled='1' and ";
		}

		// 关联过滤
		filter += getRelationFilter(dis_p.tables[0], request) + " and ";

		if (dis_p.template.indexOf("for_count") >= 0) {
			RelationInfo relation = null;
			String countTable = "";
			for (int i = 0; i < dis_p.tables.length; i++) {
				relation = TableRelationCache.findRelation(dis_p.tables[0], dis_p.tables[i]);
				if (relation != null && relation.countFlag.equalsIgnoreCase("1")) {
					countTable = dis_p.tables[i];

				}
			}
			filter += getRelationFilter(countTable, request) + " and ";

		}
		// Trimming and cutting three characters drops the final "and", as in queryAllRows.
		filter = filter.trim();
		if (filter.endsWith("and")) {
			filter = filter.substring(0, filter.length() - 3);
		}
		String table = null;
		// whereClause keeps the filter before it is copied into any _where_filter_ placeholder.
		dis_p.whereClause = filter;
		for (int i = 0, size = dis_p.columns.size(); i < size; i++) {

		}
		// groupBy is built only by the column loops of this class, and the loop above adds nothing
		// to it, so this and the group-by step below act only on an empty string.
		if (groupBy.length() > 0)
			groupBy = groupBy.substring(0, groupBy.length() - 1);
		// Same placeholder handling as in queryAllRows; the noOuter flags set here decide which
		// outer clauses are added below.
		table = TableDefine.buildJoinSourceSql(dis_p.queryOptions, dis_p.tables);
		if (dis_p.queryOptions != null) {
			while (table.indexOf("_where_filter_") >= 0) {
				table = StringUtil.replace(table, "_where_filter_", " and (" + filter + ")");

			}
			if (table.indexOf("_no_outer_where_") >= 0) {
				table = StringUtil.replace(table, "_no_outer_where_", "");
				dis_p.queryOptions.noOuterWhere = true;

			}
			if (table.indexOf("_no_outer_groupby_") >= 0) {
				table = StringUtil.replace(table, "_no_outer_groupby_", "");
				dis_p.queryOptions.noOuterGroupBy = true;

			}
			if (table.indexOf("_no_outer_orderby_") >= 0) {
				table = StringUtil.replace(table, "_no_outer_orderby_", "");
				dis_p.queryOptions.noOuterOrderBy = true;

			}
		}
		String sqlText = "select  " + selectSql + ",count(*) from " + table + "  ";

		// The outer WHERE is left out when the join source already took the filter and asked for
		// no outer where.
		if (!StringUtil.isEmpty(filter) && (dis_p.queryOptions == null || !dis_p.queryOptions.noOuterWhere))
			sqlText += "where " + filter;
		if (groupBy.length() > 0 && (dis_p.queryOptions == null || !dis_p.queryOptions.noOuterGroupBy))
			sqlText += " group by " + groupBy;
		// Every "|" in the final SQL becomes ",", including any inside quoted values.
		if (sqlText.indexOf("|") >= 0)
			sqlText = sqlText.replaceAll("\\|", ",");
		return sqlText;
	}

	/**
	 * Returns the select sql statement.
	 */
	public static String buildSelectSql(ListForm dis_p, HttpServletRequest request, boolean scanMode) {
		String selectSql = "";
		String filter = "";
		String groupBy = "";
		String orderBy = "";
		String orderBy2 = "";// 其他字段排序
		String orderBy1 = ""; // 当前字段
		String column = "";
		String type = "";
		// With filtering disabled callers get an empty string, and queryPage then pages over that.
		if (!FilterBuilder.enabled)
			return "";

		boolean isGroup = dis_p.isGroup.equals("1");

		// Without a sort key, column stays empty and only a column whose columnName is also empty
		// would count as the sort column.
		if (!StringUtil.isEmpty(dis_p.sortSpec.sortKeyName)) {
			column = dis_p.sortSpec.column;
			type = dis_p.sortSpec.order;
		}

		boolean isMultiTable = false;
		// With more than one table each field is prefixed by its table alias so joined columns are
		// not ambiguous.
		if (dis_p.tables.length > 1) {
			isMultiTable = true;

		}

		ListConfig codetables = null;

		// The first matching case wins: key (outside group mode), year, quarter, month, count_row,
		// code-typed, summed in group mode, then plain; each adds a select item, mostly aliased
		// tableAlias_fieldName, a group-by expression, and a sort term in orderBy1 for the sort
		// column or orderBy2 for the rest.
		for (int i = 0; i < dis_p.columns.size(); i++) {
			String p = "";
			if (isMultiTable)
				p += ((ColumnDef) dis_p.columns.get(i)).tableAlias + ".";
			String name = p + ((ColumnDef) dis_p.columns.get(i)).fieldName;

			if (!isGroup && ((ColumnDef) dis_p.columns.get(i)).isKey.equals("1")) {

				if (isMultiTable) {
					// In joins the key falls back to the main table's primary key, so rows without
					// a joined key still get an id.
					selectSql += "isnull(" + name + "," + dis_p.tables[0] + "." + dis_p.primaryKey + ") id,";
					groupBy += " isnull(" + name + "," + dis_p.tables[0] + "." + dis_p.primaryKey + "),";
				} else {
					selectSql += name + " id,";
					groupBy += name + ",";
				}
			} else if (((ColumnDef) dis_p.columns.get(i)).dataType.equals("7")) {
				// 按年：取字段前四位
				String sub = "";
				// For a value laid out as yyyy-MM-dd the first four characters give the year; the
				// alias ends in 7.
				selectSql += " substring(" + name + ",1,4)  " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_"
						+ ((ColumnDef) dis_p.columns.get(i)).fieldName + "7,";
				groupBy += " substring(" + name + ",1,4),";
				sub = " substring(" + name + ",1,4)";
				if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
					orderBy1 += sub + " " + type + ",";
				else
					orderBy2 += sub + " desc,";
			} else if (((ColumnDef) dis_p.columns.get(i)).dataType.equals("8")) {
				// 按季度
				String sub = "";
				// datepart(qq) gives the quarter, 1 to 4, and the alias ends in 8; columns that
				// are not the sort column sort descending.
				selectSql += " datepart(qq," + name + ")";
				selectSql += " " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_"
						+ ((ColumnDef) dis_p.columns.get(i)).fieldName + "8,";
				groupBy += " datepart(qq," + name + "),";
				sub = " datepart(qq," + name + ")";
				if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
					orderBy1 += sub + "" + type + ",";
				else
					orderBy2 += sub + " desc,";
			} else if (((ColumnDef) dis_p.columns.get(i)).dataType.equals("9")) {
				// 按月：取字段第六、七位
				String sub = "";
				// For a value laid out as yyyy-MM-dd characters six and seven give the month; the
				// alias ends in 9.
				selectSql += " substring(" + name + ",6,2) "
						+ " " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_"
						+ ((ColumnDef) dis_p.columns.get(i)).fieldName + "9,";
				groupBy += " substring(" + name + ",6,2),";
				sub = " substring(" + name + ",6,2)";
				if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
					orderBy1 += sub + " " + type + ",";
				else
					orderBy2 += sub + " desc,";

			} else if (((ColumnDef) dis_p.columns.get(i)).fieldName.equals("count_row")) {
				// count_row becomes a row count aliased with a _count suffix.
				selectSql += " count(*) " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_" + ((ColumnDef) dis_p.columns.get(i)).fieldName + "_count,";
				if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
					orderBy1 += " count(*) " + type + ",";
				else
					orderBy2 += " count(*) desc,";
			} else if (!StringUtil.isEmpty(((ColumnDef) dis_p.columns.get(i)).codeType)) {
				// Code-typed columns look up their list config; only type "2" reads the
				// userSelectstage parameter.
				codetables = CodeTable.getListConfig(((ColumnDef) dis_p.columns.get(i)).codeType);
				if (codetables.type.equals("2")) {
					// The match is a substring test on the raw parameter, which has the form
					// field:level,field:level.
					if (!StringUtil.isEmpty(request.getParameter("userSelectstage"))
							&& request.getParameter("userSelectstage").indexOf(((ColumnDef) dis_p.columns.get(i)).fieldName) >= 0) {
						String userSelectstages = request.getParameter("userSelectstage");

						String sizeSelectstage[] = userSelectstages.split(",");
						for (int k = 0; k < sizeSelectstage.length; k++) {

							String sizestage[] = sizeSelectstage[k].split(":");
							// Level n keeps the first 3*n characters, so "dept:2" selects and
							// groups by substring(name,1,6); level 0 keeps the whole value. This
							// path adds no sort term.
							if (sizestage[0].equals(((ColumnDef) dis_p.columns.get(i)).fieldName) && !sizestage[1].equals("0")) {
								selectSql = selectSql + "substring(" + name + ",1," + (3 * StringUtil.toInt(sizestage[1])) + ")" + " "
										+ ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_" + ((ColumnDef) dis_p.columns.get(i)).fieldName + ",";
								groupBy = groupBy + "substring(" + name + ",1," + (3 * StringUtil.toInt(sizestage[1])) + ")" + ",";
							} else if (sizestage[0].equals(((ColumnDef) dis_p.columns.get(i)).fieldName) && sizestage[1].equals("0")) {
								selectSql = selectSql + name + " " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_"
										+ ((ColumnDef) dis_p.columns.get(i)).fieldName + ",";
								groupBy = groupBy + name + ",";
							}
						}
					} else {
						// In group mode a column named id is left out, since a row id has no
						// meaning for a group.
						if (!(isGroup && ((ColumnDef) dis_p.columns.get(i)).fieldName.equalsIgnoreCase("id"))) {
							selectSql += name + " " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_" + ((ColumnDef) dis_p.columns.get(i)).fieldName
									+ ",";
							// A dataType "3" column that is not the sort column sorts descending;
							// other types sort ascending by default.
							if (((ColumnDef) dis_p.columns.get(i)).dataType.equals("3")) {
								groupBy += name + ",";
								if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
									orderBy1 += name + " " + type + ",";
								else
									orderBy2 += name + " desc,";
							} else {
								groupBy += name + ",";
								if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
									orderBy1 += name + " " + type + ",";
								else
									orderBy2 += name + ",";
							}
						}
					}
				} else {
					if (!(isGroup && ((ColumnDef) dis_p.columns.get(i)).fieldName.equalsIgnoreCase("id"))) {
						selectSql += name + " " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_" + ((ColumnDef) dis_p.columns.get(i)).fieldName + ",";
						if (((ColumnDef) dis_p.columns.get(i)).dataType.equals("3")) {
							groupBy += name + ",";
							if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
								orderBy1 += name + " " + type + ",";
							else
								orderBy2 += name + " desc,";
						} else {
							groupBy += name + ",";
							if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
								orderBy1 += name + " " + type + ",";
							else
								orderBy2 += name + ",";
						}
					}

				}
			} else if (((ColumnDef) dis_p.columns.get(i)).sumFlag.equals("1") && isGroup) {
				selectSql += "sum(" + name + ") " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_" + ((ColumnDef) dis_p.columns.get(i)).fieldName
						+ "_sum,";
				if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
					orderBy1 += "sum(" + name + ") " + type + ",";
			} else {
				if (!(isGroup && ((ColumnDef) dis_p.columns.get(i)).fieldName.equalsIgnoreCase("id"))) {
					// 确保显示字段都拼接到sql中
					selectSql += name + " " + ((ColumnDef) dis_p.columns.get(i)).tableAlias + "_" + ((ColumnDef) dis_p.columns.get(i)).fieldName + ",";
					if (((ColumnDef) dis_p.columns.get(i)).dataType.equals("3")) {
						groupBy += name + ",";
						if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
							orderBy1 += name + " " + type + ",";
						else
							orderBy2 += name + " desc,";
					} else {
						groupBy += name + ",";
						if (column.equalsIgnoreCase(((ColumnDef) dis_p.columns.get(i)).columnName))
							orderBy1 += name + " " + type + ",";
						else
							orderBy2 += name + ",";
					}
				}

			}
		}
		// 查询字段结尾判断
		if (selectSql.endsWith(","))
			selectSql = selectSql.substring(0, selectSql.length() - 1);
		// groupBy
		if (groupBy.endsWith(","))
			groupBy = groupBy.substring(0, groupBy.length() - 1);
		// Trailing commas are cut from every list so they can be joined or used as they are.
		if (orderBy2.endsWith(","))
			orderBy2 = orderBy2.substring(0, orderBy2.length() - 1);
		if (orderBy1.endsWith(","))
			orderBy1 = orderBy1.substring(0, orderBy1.length() - 1);

		// The filter parts match queryAllRows, plus the form's selected value, the enabled flag
		// and the display-bill filter of the first table.
		UserContext context = UserContext.fromRequest(request);
		String filter1 = dis_p.permissionFilter.toSql(context);
		if (!StringUtil.isEmpty(filter1)) {
			filter += "  " + filter1 + " and  ";

		}
		if (dis_p.tables[0].equalsIgnoreCase("xt_warn_result")) {
			filter += "  " + WarnResultUtil.buildFilter(request) + " and  ";

		}
		String modulId = dis_p.modulId;
		if (StringUtil.isEmpty(modulId))
			modulId = RequestBillUtil.getDefaultSort(dis_p.template);
		filter1 = FilterBuilder.buildFilter(dis_p.deptColumns, dis_p.userColumns, dis_p.filterScope, dis_p.filterRoles, request, modulId, dis_p.tables[0]);

		filter += "  " + filter1 + " and  ";
		if ((dis_p.searchColumns != null) && (!StringUtil.isEmpty(request.getParameter("keyword")))) {
			String[] keys = StringUtil.splitKeywords(request.getParameter("keyword"));
			for (int i = 0; i < keys.length; i++) {
				keys[i] = StringUtil.escapeSql(keys[i].toUpperCase());
			}
			int l_End = 0;
			if (keys.length > AppConfig.maxSearchKeys) {
				l_End = AppConfig.maxSearchKeys;
			} else {
				l_End = keys.length;
			}
			for (int i = 0; i < l_End; ++i) {
				filter += " ( ";
				for (int j = 0; j < dis_p.searchColumns.length;) {

					if (j < dis_p.searchColumns.length - 1) {
						filter += dis_p.searchColumns[j].columnName + " like '%" + keys[i].trim() + "%' or  ";
					} else {
						filter += dis_p.searchColumns[j].columnName + " like '%" + keys[i].trim() + "%' ";
					}
					j++;
				}
				filter += " ) and ";
			}
		}
		if (!StringUtil.isEmpty(dis_p.extraWhere))
			filter += "   " + dis_p.extraWhere + " and ";
		// Unlike buildCountSql, the selected value comes from the form rather than the request.
		SelectedValue selected = dis_p.getFilterValue();

		if (selected != null && !StringUtil.isEmpty(selected.table)) {

			boolean bfuzzy = CodeTable.isFuzzyCode(selected.table);
			String relateColumn = null;
			if (!selected.table.equalsIgnoreCase(dis_p.tables[0])
					&& !StringUtil.isEmpty(relateColumn = TableRelationCache.getRelatedColumn(selected.table, dis_p.tables[0]))) {

				// 存在于本单据的多对一关联表
				if (bfuzzy)
					filter += " " + relateColumn + " like '" + StringUtil.escapeSql(selected.value) + "%' and ";
				else
					filter += " " + relateColumn + " = '" + StringUtil.escapeSql(selected.value) + "' and ";
			}
		}

		if (dis_p.enabledFlag.equalsIgnoreCase("1")) {
			filter += " enabled='1' and ";
		}
		// A module for this table's list adds its scope filter; with no module this adds only "
		// 1=1 ".
		filter += getDisplayBillFilter(dis_p.tables[0], request) + " and ";
		// 关联过滤
		filter += getRelationFilter(dis_p.tables[0], request) + " and ";

		if (dis_p.template.indexOf("for_count") >= 0) {
			RelationInfo relation = null;
			String countTable = "";
			for (int i = 0; i < dis_p.tables.length; i++) {
				relation = TableRelationCache.findRelation(dis_p.tables[0], dis_p.tables[i]);
				if (relation != null && relation.countFlag.equalsIgnoreCase("1")) {
					countTable = dis_p.tables[i];

				}
			}
			filter += getRelationFilter(countTable, request) + " and ";

		}
		filter = filter.trim();
		if (filter.endsWith("and")) {
			filter = filter.substring(0, filter.length() - 3);
		}
		// Stored before placeholder substitution so the form holds the plain filter.
		dis_p.whereClause = filter;
		// Get table sql statement
		String table = TableDefine.buildJoinSourceSql(dis_p.queryOptions, dis_p.tables);
		if (dis_p.queryOptions != null) {
			while (table.indexOf("_where_filter_") >= 0) {
				table = StringUtil.replace(table, "_where_filter_", " and (" + filter + ")");
			}
			if (table.indexOf("_no_outer_where_") >= 0) {
				table = StringUtil.replace(table, "_no_outer_where_", "");
				dis_p.queryOptions.noOuterWhere = true;
			}
			if (table.indexOf("_no_outer_groupby_") >= 0) {
				table = StringUtil.replace(table, "_no_outer_groupby_", "");
				dis_p.queryOptions.noOuterGroupBy = true;
			}
			if (table.indexOf("_no_outer_orderby_") >= 0) {
				table = StringUtil.replace(table, "_no_outer_orderby_", "");
				dis_p.queryOptions.noOuterOrderBy = true;
			}
		}

		String sqlText = "";

		// scanMode limits the result to one row; otherwise top 99999999 sets no practical cap.
		if (scanMode) {
			sqlText = "select top 1 " + selectSql + " from " + table + "  ";
		} else {
			sqlText = "select top 99999999 " + selectSql + " from " + table + "  ";
		}

		if (!StringUtil.isEmpty(filter) && (dis_p.queryOptions == null || !dis_p.queryOptions.noOuterWhere)) {
			sqlText += "where " + filter;
		}
		if (isGroup) {
			if (groupBy.length() > 0 && (dis_p.queryOptions == null || !dis_p.queryOptions.noOuterGroupBy)) {
				sqlText += " group by " + groupBy;
			}
		}

		// Outside group mode the form's order is used, a non-empty custom order replaces it, and
		// the primary key descending is added for a stable order.
		if (!isGroup) {

			String orderSql = dis_p.getOrderBy();

			if (dis_p.customOrder != null) {
				if (dis_p.customOrder.orderBy.length() > 0) {
					if (!StringUtil.isEmpty(orderSql)) {
						String[] order = orderSql.split(" ");
					}

					orderSql = dis_p.customOrder.orderBy;
				}
			}

			String primaryKey = dis_p.primaryKey;
			// The key is added unless its name occurs anywhere in the order text: "name asc" with
			// key id gives "name asc,id desc", but "paid asc" already contains "id" and stays as
			// it is.
			if (StringUtil.isEmpty(orderSql))
				orderSql += primaryKey + "  desc ";
			else
				if (orderSql.indexOf(primaryKey) < 0)
					orderSql += "," + primaryKey + "  desc ";

			orderBy += orderSql;

		} else if (dis_p.customOrder != null) {
			if (dis_p.customOrder.orderBy.length() > 0) {
				String[] sp = dis_p.customOrder.orderBy.split(" ");
				if (selectSql.indexOf(sp[0].replaceAll("\\.", "_") + "_sum") >= 0) {
					sp[0] = sp[0].replaceAll("\\.", "_") + "_sum";

					orderBy2 = sp[0] + " " + dis_p.customOrder.orderBy.split(" ")[1] + "," + orderBy2;
				} else {
					orderBy2 = dis_p.customOrder.orderBy + "," + orderBy2;
				}

			}
			if (orderBy2.endsWith(","))
				orderBy2 = orderBy2.substring(0, orderBy2.length() - 1);
			orderBy = orderBy2;
		} else {
			// Without a custom order the chosen sort column comes first, then the rest.
			if (orderBy1.length() > 0 && orderBy2.length() > 0) {
				orderBy += orderBy1 + "," + orderBy2;
			} else if (orderBy1.length() > 0) {
				orderBy += orderBy1;
			} else if (orderBy2.length() > 0) {
				orderBy += orderBy2;
			}

		}

		// ORDER BY is left out when empty or when the join source asked for no outer order.
		if (orderBy.trim().length() > 0 && (dis_p.queryOptions == null || !dis_p.queryOptions.noOuterOrderBy)) {
			sqlText += " order by " + orderBy;
		}

		// As in buildCountSql, every "|" becomes ",".
		if (sqlText.indexOf("|") >= 0)
			sqlText = sqlText.replaceAll("\\|", ",");
		return sqlText;
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to a type parameter is unchecked, so checked exceptions pass through without
		// wrapping or a throws clause; it never returns, and the return type lets callers write
		// "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
