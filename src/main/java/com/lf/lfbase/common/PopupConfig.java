/*
 * Loads one popup definition from xt_popups and its side tables, then builds and runs the SQL
 * behind the popup's paged list. loadPopup must run first: it fills the fields from one flat
 * result row, reads dynamic filter rows in groups of five and the cz transfer pairs into
 * czTransferMap, then real_config splits the column lists and prebuilds the category select.
 * queryDisplayAndBring joins dynamic filters, request values, user placeholders, keywords and the
 * stored filter into one where clause. It selects the display columns plus the bring columns once
 * each, runs a paged query and splits every row into a display array and a bring array. queryRows
 * runs the same filtering without paging for bring columns only.
 */
package com.lf.lfbase.common;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.PageNavigator;
import com.lf.lfbase.messaging.StringUtil;

/**
 * Holds one popup's settings plus the column arrays derived from them; the list and query methods
 * below read these fields, so an instance is only usable after loadPopup has filled it.
 */
public final class PopupConfig
	{
		/**
		 * Id of the xt_popups row; the popup "win_yh_detail" gets extra bm_id handling in
		 * queryDisplayAndBring.
		 */
		public String popupId;

		/**
		 * Filled from the popup_title column, not from popup_list_title.
		 */
		public String popupListTitle;

		/**
		 * Comma-separated column titles taken from popup_list_title; real_config splits them into
		 * displayTitles.
		 */
		public String columnTitles;

		/**
		 * Table named by popup_table_name; every list, distinct and row query selects from it.
		 */
		public String optionIdsTable;

		private String optionDateColNames;

		/**
		 * Code table list id for the category select; when empty, category and categoryOptionsHtml
		 * return "".
		 */
		public String optionIds;

		/**
		 * Column that the request's "category" value is matched against as a prefix (like
		 * 'value%').
		 */
		public String optionTableColNames;

		/**
		 * Comma-separated columns that keyword searches OR together; split into keywordCols.
		 */
		private String keywordColNames;

		/**
		 * Comma-separated display columns; they form the first part of the select list, and one
		 * entry must be written "id id" for queryDisplayAndBring to work.
		 */
		public String displayTableColNames;

		/**
		 * Raw SQL condition appended with " and " to the where clause of list and distinct
		 * queries.
		 */
		public String filter;

		private String optionNumColNames;

		/**
		 * After loadPopup it always includes the primary column, appended as "desc" when not
		 * already named.
		 */
		private String orderBy;

		private String primaryColName;

		public String popWindowsFeatures;

		/**
		 * Page size for every PageNavigator; a stored value of zero or less falls back to 10.
		 */
		private int displayLine = 10;

		/**
		 * Row cap written into "select top N"; a stored value of zero or less falls back to the
		 * default.
		 */
		private int maxDisplayLine = 99999999; //最大显示限制

		public String addBillModulId = "";

		public String buttonTitle = "";

		private String smallPic1 = "";

		private String smallPic2 = "";

		public String retItemName = "";

		public String addBillWidth = "";

		public String addBillHeight = "";

		public String pcType = "";

		public String bachPopTitle = "";

		/**
		 * Maps czbm to a condition SQL template from xt_popups_cz_transfer; czFilterClause reads
		 * it, and copy shares the same object rather than duplicating it.
		 */
		private com.lf.lfbase.common.ObjectCache czTransferMap = new com.lf.lfbase.common.ObjectCache();

		//分类Html
		public String categoryHtml;

		//显示的列在表中的序号,从0开始
		private int[] columnIndexes = new int[0];

		//数据库中的列名
		private String[] displayCols = new String[0];

		//列的标题
		private String[] displayTitles = new String[0];

		/**
		 * Keyword search columns; each search word produces one OR group over all of them.
		 */
		private String[] keywordCols = new String[0];

		//额外的标志位
		private int flag = 0;

		//动态过滤条件
		public DynamicFilter[] dynamicFilters;

		/**
		 * Returns a new config with every scalar field copied, each array rebuilt element by
		 * element and each DynamicFilter recreated, so edits to the copy's arrays or filters leave
		 * this instance unchanged.
		 */
		public final PopupConfig copy()
			{
				PopupConfig result = new PopupConfig();
				result.popupId = this.popupId;
				result.popupListTitle = this.popupListTitle;
				result.columnTitles = this.columnTitles;
				result.optionIdsTable = this.optionIdsTable;
				result.optionDateColNames = this.optionDateColNames;
				result.optionIds = this.optionIds;
				result.optionTableColNames = this.optionTableColNames;
				result.keywordColNames = this.keywordColNames;
				result.displayTableColNames = this.displayTableColNames;
				result.filter = this.filter;
				result.optionNumColNames = this.optionNumColNames;
				result.orderBy = this.orderBy;
				result.primaryColName = this.primaryColName;
				result.popWindowsFeatures = this.popWindowsFeatures;
				result.displayLine = this.displayLine;
				result.maxDisplayLine = this.maxDisplayLine;
				result.addBillModulId = this.addBillModulId;
				result.buttonTitle = this.buttonTitle;
				result.smallPic1 = this.smallPic1;
				result.smallPic2 = this.smallPic2;
				result.retItemName = this.retItemName;
				result.addBillWidth = this.addBillWidth;
				result.addBillHeight = this.addBillHeight;
				result.pcType = this.pcType;
				result.bachPopTitle = this.bachPopTitle;

				result.categoryHtml = this.categoryHtml;
				// A fresh array per field keeps the copy's column arrays independent of this one.
				result.columnIndexes = new int[this.columnIndexes.length];
				for (int i = 0; columnIndexes != null && i < this.columnIndexes.length; i++)
				{
					result.columnIndexes[i] = this.columnIndexes[i];
				}
				result.displayCols = new String[this.displayCols.length];
				for (int i = 0; displayCols != null && i < this.displayCols.length; i++)
				{
					result.displayCols[i] = this.displayCols[i];
				}
				result.displayTitles = new String[this.displayTitles.length];
				for (int i = 0; displayTitles != null && i < this.displayTitles.length; i++)
				{
					result.displayTitles[i] = this.displayTitles[i];
				}

				result.keywordCols = new String[this.keywordCols.length];
				for (int i = 0; keywordCols != null && i < this.keywordCols.length; i++)
				{
					result.keywordCols[i] = this.keywordCols[i];
				}
				result.flag = this.flag;
				// The same map instance is shared, so entries put through either config are seen
				// by both.
				result.czTransferMap = this.czTransferMap;
				// A null dynamicFilters stays null in the copy.
				if (this.dynamicFilters != null)
				{
					result.dynamicFilters = new DynamicFilter[this.dynamicFilters.length];

					for (int i = 0; dynamicFilters != null && i < this.dynamicFilters.length; i++)
					{
						result.dynamicFilters[i] = new DynamicFilter();
						result.dynamicFilters[i].id = this.dynamicFilters[i].id;
						result.dynamicFilters[i].popupId = this.dynamicFilters[i].popupId;
						result.dynamicFilters[i].columnName = this.dynamicFilters[i].columnName;
						result.dynamicFilters[i].operator = this.dynamicFilters[i].operator;
						result.dynamicFilters[i].allowEmpty = this.dynamicFilters[i].allowEmpty;
					}
				}

				return result;

			}

		/**
		*加载弹出定义
		*@param popupId String
		*/
		public final void loadPopup(String popupId)
			{
				// Every failure, including the not-found exception below, is rethrown unchanged
				// through sneakyThrow, so callers see the original exception type without it being
				// declared.
				try
				{
				// DbQuery.query is read as one flat array, row after row, so the indexes used
				// below follow this select list's column order exactly.
				String findSql = "select id,popup_title,popup_list_title,popup_table_name,"
						+ "option_ids,option_table_col_names,keywords_table_col_names,display_table_col_names,filter,"
						+ "option_table_date_col_names,option_table_num_col_names,order_by,primary_col_name,"
						+ "pop_windows_features,display_line,add_bill_modul_id,button_title,"
						+ "small_pic1,small_pic2,ret_item_name,add_bill_width,add_bill_height,pc_type,bach_pop_title,max_display_line"
						+ " from xt_popups where id='"
						+ StringUtil.escapeSql(popupId).trim()
						+ "'";

				String[] findResult = DbQuery.query(findSql);
				// An empty result means no popup with this id, which ends in the exception at the
				// bottom of this branch.
				if (findResult.length > 0)
				{ //popups表中
					// Index 1 (popup_title) goes to popupListTitle, index 2 (popup_list_title) to
					// columnTitles and index 3 (popup_table_name) to optionIdsTable.
					this.popupId = StringUtil.normalize(findResult[0]);
					this.popupListTitle = StringUtil.normalize(findResult[1]);
					this.columnTitles = StringUtil.normalize(findResult[2]);
					this.optionIdsTable = StringUtil.normalize(findResult[3]);
					this.optionIds = StringUtil.normalize(findResult[4]);
					this.optionTableColNames = StringUtil.normalize(findResult[5]);
					this.keywordColNames = StringUtil.normalize(findResult[6]);
					this.displayTableColNames = StringUtil.normalize(findResult[7]);
					this.filter = StringUtil.normalize(findResult[8]);

					this.optionDateColNames = StringUtil.normalize(findResult[9]);
					this.optionNumColNames = StringUtil.normalize(findResult[10]);
					this.orderBy = StringUtil.normalize(findResult[11]);

					this.primaryColName = StringUtil.normalize(findResult[12]);

					// Makes the order deterministic: with primary column "id", an empty order_by
					// becomes "id desc" and "code" becomes "code,id desc ", while "id asc" is kept
					// because it already contains "id ".
					if (StringUtil.isEmpty(orderBy))
					{
						orderBy = primaryColName + " desc";
					}
					else
					{
						if (orderBy.indexOf(primaryColName + " ") < 0)
						{ //没有包含order by 条件的使用主键排序
							orderBy += "," + primaryColName + " desc ";
						}
					}
					this.popWindowsFeatures = StringUtil.normalize(findResult[13]); //弹出窗口特征
					if (StringUtil.isEmpty(this.popWindowsFeatures))
					{ //默认的弹出窗口特征
						this.popWindowsFeatures = "resizable:Yes;status:no;dialogHeight:600px;dialogWidth:1100px;scroll:no";
					}
					// display_line is parsed through StringUtil.toInt; zero or negative results
					// are replaced below.
					this.displayLine = StringUtil.toInt(StringUtil.
							normalize(findResult[14]));
					if (this.displayLine <= 0)
					{
						this.displayLine = 10;
					}

					// max_display_line sits at index 24, the last column of the select list.
					this.maxDisplayLine = StringUtil
							.toInt(StringUtil.normalize(findResult[24]));
					if (this.maxDisplayLine <= 0)
					{
						this.maxDisplayLine = 99999999;
					}

					//赋值
					if (findResult.length > 15)
					{
						this.addBillModulId = StringUtil.normalize(findResult[15]);
						this.buttonTitle = StringUtil.normalize(findResult[16]);
						this.smallPic1 = StringUtil.normalize(findResult[17]);
						this.smallPic2 = StringUtil.normalize(findResult[18]);
						this.retItemName = StringUtil.normalize(findResult[19]);
						this.addBillWidth = StringUtil.normalize(findResult[20]);
						this.addBillHeight = StringUtil.normalize(findResult[21]);
					}

					// These two values are taken as returned, without normalize.
					this.pcType = findResult[22];
					this.bachPopTitle = findResult[23];

					//查找动态过滤条件
					String[] temp = new String[5];
					// The select * result is read in groups of five per filter row, in the order
					// id, popup_id, column_name, operator, allow_empty.
					String filterSql = "select * from xt_popups_dynamic_filter where popup_id = '"
							+ StringUtil.escapeSql(popupId).trim()
							+ "'";
					String[] filterResult = DbQuery.query(filterSql);
					if (filterResult.length > 0)
					{
						// Integer division sets the count, so a trailing incomplete group would be
						// dropped.
						dynamicFilters = new DynamicFilter[filterResult.length / 5];
						for (int i = 0; i < filterResult.length / 5; i++)
						{
							for (int j = 0; j < 5; j++)
							{
								temp[j] = filterResult[i * 5 + j];
							}
							dynamicFilters[i] = new DynamicFilter();
							dynamicFilters[i].id = temp[0];
							dynamicFilters[i].popupId = temp[1];
							dynamicFilters[i].columnName = temp[2];
							dynamicFilters[i].operator = temp[3];
							dynamicFilters[i].allowEmpty = temp[4];
						}
					}

					// real_config needs the option table's definition, which it initialises before
					// splitting the column lists.
					TableDefine optionTableDefine = TableDefCache.getTableDefine(optionIdsTable);
					real_config(optionTableDefine);
				}
				else
				{
					throw new Exception("没有找到此弹出：" + popupId);
				}

				// Transfer rows come back as czbm and new_table_sql pairs and are keyed by czbm;
				// the query uses the id loaded above.
				String[] tranFindRes = DbQuery.query("select czbm,new_table_sql from xt_popups_cz_transfer where popup_id = '"
										   + this.popupId
										   + "'");
				for (int i = 0; tranFindRes != null && i < tranFindRes.length / 2;
					 i++)
				{
					this.czTransferMap.put(tranFindRes[i * 2],
										   tranFindRes[i * 2 + 1]);
				}
				}
				catch (Throwable e)
				{
					// sneakyThrow is typed to return RuntimeException only so this line can be
					// written as a throw; it never returns.
					throw PopupConfig.<RuntimeException>sneakyThrow(e);
				}
			}

		/**
		 * Initialises the table definition, splits the keyword, display and title lists, and
		 * builds the unselected category HTML once at load time.
		 */
		private void real_config(TableDefine optionTableDefine)
			{
				optionTableDefine.init();

				this.keywordCols = StringUtil.split(this.keywordColNames, ",");
				this.displayCols = StringUtil.split(this.displayTableColNames, ",");
				this.displayTitles = new String[this.displayCols.length];
				this.columnIndexes = new int[this.displayCols.length];
				Integer[] groups = new Integer[this.displayCols.length]; //groups为获的的所有组的序号序列
				for (int i = 0; i < this.displayCols.length; i++)
				{
					// Each displayed column's index is its own position, so selectedIndexes
					// returns positions within displayCols.
					columnIndexes[i] = i;
					groups[i] = new Integer(i);
				}
				// Replaces the array sized above; selectedTitles reads it at display column
				// positions, so it needs at least as many titles as display columns.
				this.displayTitles = StringUtil.split(this.columnTitles, ",");

				categoryHtml = this.category();

			}

		/**
		 * Builds a category select from the code table list, with an empty "全部" option first, and
		 * submits form1 on change.
		 */
		private String category()
			{
				if (StringUtil.isEmpty(optionIds))
				{
					return "";
				}
				ListConfig lc = CodeTable.getListConfig(this.
												 optionIds);
				String categoryLable = lc.label;
				if (categoryLable == null)
				{
					categoryLable = "";
				}
				String selectTaF = "";
				String h = "\r\n";
				String selectHead = selectTaF + categoryLable +
						" <select name=\"category\" onchange=\"javascript:return form1.submit();\">" + h +
						"<option value=\"\">全部</option>";

				// items holds value and label pairs, so the loop steps by two and reads the label
				// at i + 1.
				for (int i = 0; i < lc.items.length; i += 2)
				{
					selectHead += "<option value=\"" + lc.items[i] +
							"\">  " ;
					String parentPrefix = StringUtil.normalize(lc.prefixOf(lc.items[i]));
					// For list type "2" the label gets its parent prefix unless it already
					// contains it; if prefixOf returned "A-" for a label "Fruit", the option text
					// would be "A-Fruit".
					if (lc.type.equalsIgnoreCase("2") &&
						lc.items[i + 1].indexOf(parentPrefix) < 0)
					{
						selectHead += "&nbsp;&nbsp; " + parentPrefix +
								lc.items[i + 1];
					}
					else
					{
						selectHead += "&nbsp;&nbsp; " + lc.items[i + 1];
					}
					selectHead += "</option>" + h;
				}
				selectHead += "</select>";
				return selectHead;
			}

		/**
		 * Same markup as category, but built per request so the option whose value equals the
		 * "category" parameter, ignoring case, is marked selected.
		 */
		public final String categoryOptionsHtml(HttpServletRequest request)
			{
				if (StringUtil.isEmpty(optionIds))
				{
					return "";
				}
				ListConfig lc = CodeTable.getListConfig(optionIds);
				String categoryLable =lc.label;

				String field = request.getParameter("category");
				if (categoryLable == null)
				{
					categoryLable = "";
				}
				String selectTaF = "";
				String h = "\r\n";
				String selectHead = selectTaF + categoryLable +
						" <select name=\"category\" onchange=\"javascript:return form1.submit();\">" + h +
						"<option value=\"\">全部</option>";

				for (int i = 0; i < lc.items.length; i += 2)
				{
					selectHead += "<option value=\"" + lc.items[i] + "\"";
					if (field != null &&
						field.equalsIgnoreCase(lc.items[i]))
					{
						// Appended right after the closing quote of the value attribute, producing
						// value="x"selected.
						selectHead += "selected";
					}
					selectHead += ">  " ;
					String parentPrefix = StringUtil.normalize(lc.prefixOf(lc.items[i]));
					if (lc.type.equalsIgnoreCase("2") &&
						lc.items[i + 1].indexOf(parentPrefix) < 0)
					{
						selectHead += "&nbsp;&nbsp; " + parentPrefix +
								lc.items[i + 1];
					}
					else
					{
						selectHead += "&nbsp;&nbsp; " + lc.items[i + 1];
					}
					selectHead += "</option>" + h;
				}
				selectHead += "</select>";
				return selectHead;
			}

		/**
		 * Wraps CodeTable.deptOptions in a bm_id select, with an empty "全部" option first, that
		 * submits form1 on change.
		 */
		public static String deptOptionsHtml(HttpServletRequest request)
			{
				String result = "";
				String selectHead = result +
						"部门 <select name=\"bm_id\" onchange=\"javascript:return form1.submit();\">"
						+ "\r\n" +
						"<option value=\"\">全部</option>";

				result = selectHead + CodeTable.deptOptions(request);
				result += "</select>";
				return result;
			}

		/**
		 * 显示在列表中时的参数
		 */
		public final int[] selectedIndexes(HttpServletRequest request)
			{
				// Keeps, in displayCols order, the index of each column that FilterBuilder reports
				// visible for this table and request.
				ArrayList displayColsPos = new ArrayList();

				for (int i = 0; i < this.displayCols.length; i++)
				{
					if (FilterBuilder.isColumnVisible(
							request,
							this.optionIdsTable,
							this.displayCols[i]))
					{
						displayColsPos.add(new Integer(this.columnIndexes[i]));
					}
				}
				int[] result = new int[displayColsPos.size()];
				for (int i = 0; i < displayColsPos.size(); i++)
				{
					result[i] = ( (Integer) displayColsPos.get(i)).
							intValue();
				}
				return result;
			}

		/**
		 * Returns the names of the visible display columns, using the same visibility test as
		 * selectedIndexes.
		 */
		public final String[] selectedNames(HttpServletRequest request)
			{
				ArrayList displayColsPos = new ArrayList();

				for (int i = 0; i < this.displayCols.length; i++)
				{
					if (FilterBuilder.isColumnVisible(
							request,
							this.optionIdsTable,
							this.displayCols[i]))
					{
						displayColsPos.add(displayCols[i]);
					}
				}

				return (String[]) displayColsPos.toArray(new
						String[displayColsPos.size()]);
			}

		/**
		 * Returns the titles at the visible columns' positions, so the three selected methods stay
		 * aligned.
		 */
		public final String[] selectedTitles(HttpServletRequest request)
			{
				ArrayList displayColTitles = new ArrayList();
				for (int i = 0; i < this.displayCols.length; i++)
				{
					if (FilterBuilder.isColumnVisible(
							request,
							this.optionIdsTable,
							this.displayCols[i]))
					{
						displayColTitles.add(this.displayTitles[i]);
					}
				}
				return (String[]) displayColTitles.toArray(new
						String[displayColTitles.size()]);
			}

		/**
		 * locateCondition is inserted unchanged as the first where term; for column "dept" and
		 * condition "a=1" the SQL is "select distinct dept from T where a=1 and <bill filter> and
		 * <filter>".
		 */
		public final String[] distinctValues(String columnName,
									   String locateCondition,
									   HttpServletRequest request)
			{
				String filterClause = " where   " + locateCondition;

				filterClause = filterClause + " and " + SqlQueryBuilder.getDisplayBillFilter(
						this.optionIdsTable,
						request); //控制单据条件限制
				if (!StringUtil.isEmpty(this.filter))
				{
					filterClause += " and " + this.filter;
				}

				String findSql = "select  distinct " + columnName + " from " +
						this.optionIdsTable + "  " + filterClause;
				return DbQuery.query(findSql);
			}

		//myType=display,bring
		public final HashMap queryDisplayAndBring(HttpServletRequest request,
											String myType)
			{

				// Three navigators are set up alike: pg drives the combined query, pgd receives
				// the display slices and pgb the bring slices; start_page defaults to 1, sum_count
				// to -1, and non-numeric values throw NumberFormatException.
				PageNavigator pg = new PageNavigator();
				pg.pageSize = this.displayLine;
				pg.pageScale = 1;
				pg.currentPage = (request.getParameter("start_page") ==
								  null ?
								  1 :
								  Integer.valueOf(request
												  .getParameter("start_page"))
								  .intValue()); //current page
				pg.recordCount = (request.getParameter("sum_count") == null ?
								  -1 :
								  Integer.valueOf(request
												  .getParameter("sum_count"))
								  .intValue()); //total rows

				PageNavigator pgd = new PageNavigator();
				pgd.pageSize = this.displayLine;
				pgd.pageScale = 1;
				pgd.currentPage = (request.getParameter("start_page") ==
								   null ?
								   1 :
								   Integer.valueOf(request
												   .getParameter("start_page"))
								   .intValue()); //current page
				pgd.recordCount = (request.getParameter("sum_count") == null ?
								   -1 :
								   Integer.valueOf(request
												   .getParameter("sum_count"))
								   .intValue()); //total rows

				PageNavigator pgb = new PageNavigator();
				pgb.pageSize = this.displayLine;
				pgb.pageScale = 1;
				pgb.currentPage = (request.getParameter("start_page") ==
								   null ?
								   1 :
								   Integer.valueOf(request
												   .getParameter("start_page"))
								   .intValue()); //current page
				pgb.recordCount = (request.getParameter("sum_count") == null ?
								   -1 :
								   Integer.valueOf(request
												   .getParameter("sum_count"))
								   .intValue()); //total rows

				// Starting with "1=1" lets every later condition be added as " and ...".
				String filterClause = " where 1=1  ";
				// The "win_yh_detail" popup gets a FilterBuilder condition on bm_id for the
				// request's modul_id.
				if (this.popupId.equalsIgnoreCase("win_yh_detail"))
				{
					String modul_id = request.getParameter("modul_id");
					String[] column_names ={
							"bm_id"
					};
					String[] option_table_col_names = null;
					String[] option_table_null_col_names = null;
					String[] small_pic_values ={
							"0"
					};
					String filterCondition = FilterBuilder.buildFilter(
							column_names,
							option_table_col_names,
							small_pic_values,
							option_table_null_col_names,
							request,
							modul_id,
							"");
					filterClause += "  and " + filterCondition;
				}

				String temp = "";
				// Each dynamic filter reads its value from the same-named parameter, else from the
				// mobilePopControlParams map; for column "status" with operator "like" and value
				// "ab" it adds " and status like '%ab%'".
				for (int i = 0; dynamicFilters != null && i < dynamicFilters.length;
					 i++)
				{ //所有需要过滤的字段
					String ctemp = dynamicFilters[i].columnName;
					String tempVal = request.getParameter(ctemp);
					if (StringUtil.isEmpty(tempVal))
					{
						String strCtrParams = request.getParameter(
								"mobilePopControlParams");
						if (!StringUtil.isEmpty(strCtrParams))
						{ //如果手机的弹出控制参数不为空,那么取值
							tempVal = (String) StringUtil.
									parseDataMap(strCtrParams).get(ctemp);
						}
					}
					if (StringUtil.isEmpty(tempVal))
					{ //没有传值回来
						temp = "";
					}
					else
					{
						temp = StringUtil.escapeSql(URLDecoder.decode(tempVal));
					}

					// An empty value is skipped unless allowEmpty is "1", in which case "=" gives
					// "col=''"; operators other than the eight below add nothing.
					if (!StringUtil.isEmpty(temp) ||
						this.dynamicFilters[i].allowEmpty.equalsIgnoreCase("1"))
					{ //可以为空
						if (this.dynamicFilters[i].operator.equalsIgnoreCase("like"))
						{
							filterClause += " and " + ctemp + " like '%" +
									temp + "%'";
						}
						else if (this.dynamicFilters[i].operator.
								 equalsIgnoreCase(
										 "notlike"))
						{
							filterClause += " and " + ctemp + " not like '%" +
									temp + "%'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("="))
						{
							filterClause += " and " + ctemp + "='" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("<>"))
						{
							filterClause += " and " + ctemp + "<>'" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("<"))
						{
							filterClause += " and " + ctemp + "<'" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("<="))
						{
							filterClause += " and " + ctemp + "<='" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase(">"))
						{
							filterClause += " and " + ctemp + ">'" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase(">="))
						{
							filterClause += " and " + ctemp + ">='" + temp +
									"'";
						}

					}
				}

				// The bill display filter and the relation filter for the option table are always
				// added.
				filterClause += " and " +
						SqlQueryBuilder.getDisplayBillFilter(this.optionIdsTable,
						request); //控制单据条件限制
				filterClause += " and " +
						SqlQueryBuilder.getRelationFilter(this.optionIdsTable,
						request);

				if (!StringUtil.isEmpty(this.filter))
				{
					filterClause += " and " + this.filter;
				}

				// Every "userid" and "bmid" text left in the clause, including text inside longer
				// names, is replaced by the user's id and dept code; the clause starts with "
				// where", so a match is never at index 0.
				UserContext info = UserContext.fromRequest(request);
				//-----------------以下替换bmid和userid------------------------------------------
				while (filterClause.indexOf("userid") > 0)
				{
					filterClause = StringUtil.replace(filterClause,
														  "userid",
														  info.userId);
				}
				while (filterClause.indexOf("bmid") > 0)
				{
					filterClause = StringUtil.replace(filterClause,
														  "bmid",
														  info.deptCode);
				}
				//将bm_id和category变量也放到这个功能统一解决－－－－－－begin------
				if (this.popupId.equalsIgnoreCase("win_yh_detail"))
				{
					// win_yh_detail filters by a bm_id prefix; other popups filter
					// optionTableColNames by the category prefix, skipping an empty category.
					if (request.getParameter("bm_id") != null)
					{
						filterClause += " and bm_id like '" +
								StringUtil.escapeSql(request
												 .getParameter("bm_id")) +
								"%'  ";
					}
				}
				else
				{
					if (request.getParameter("category") != null &&
						!request.getParameter("category").equalsIgnoreCase(""))
					{
						filterClause += " and " + this.optionTableColNames +
								" like '" +
								StringUtil.escapeSql(request
												 .getParameter("category")) +
								"%'  ";
					}
				}
				//将bm_id和category变量也放到这个功能统一解决－－－－－－end--------


				//查询optionIdsTable的字段定义信息
				TableDefine optionTableDefine = TableDefCache.getTableDefine(this.optionIdsTable);


				//关键字查询
				String value = "";
				// The decoded keywords are split by StringUtil.splitKeywords; each word adds " and
				// ( k1 like '%w%' or k2 like '%w%' ... )", so a row must match every word in at
				// least one column.
				if (!StringUtil.isEmpty(request.getParameter("keywords")))
				{
					value = URLDecoder.decode(request.getParameter("keywords"));
				}
				if (!StringUtil.isEmpty(value))
				{ //有查询的关键字
					String[] keywords = StringUtil.splitKeywords(value);
					for (int valueNum = 0; valueNum < keywords.length; valueNum++) {
						filterClause += " and ( ";
						for (int i = 0; i < keywordCols.length; i++) {
							String column_name = keywordCols[i];
							if (i < keywordCols.length - 1) {
								filterClause += column_name + " like '%" + StringUtil.escapeSql(keywords[valueNum].trim()) + "%' or  ";
							} else {
								filterClause += column_name + " like '%" + StringUtil.escapeSql(keywords[valueNum].trim()) + "%' ";
							}
						}
						// When the table definition enables it, the autokeyword column joins each
						// word's OR group.
						if (optionTableDefine.autoKeyword.equalsIgnoreCase("1")) //如果可以自动按关键字查询
						{
							filterClause += " or autokeyword like '%" +
									StringUtil.escapeSql(keywords[valueNum].trim()) + "%'  ";
						}

						filterClause += " ) ";
					}
				}

				// Builds the select list from the display columns, then the bring columns, adding
				// each column once; tempRecord maps a column to its 0-based place in the list, and
				// the positions arrays get each column's 1-based row offset, since slot 0 of a row
				// is the leading value.
				StringBuffer selectUnit = new StringBuffer();
				String[] columns1 = this.displayTableColNames.split(",");
				HashMap tempRecord = new HashMap();
				String[] positions1 = new String[columns1.length + 2];
				selectUnit.append(mapColumnIndexes(columns1,
												   tempRecord,
												   positions1));

				// The raw bringinitems value goes into the navigators' columnList, while
				// BringItems.resolve supplies the columns that are selected.
				String bringinitems = request.getParameter("bringinitems");
				pg.columnList = bringinitems;
				pgb.columnList = bringinitems;

				String[] columns2 = BringItems.resolve(request,
						bringinitems).split(",");
				String[] positions2 = new String[columns2.length + 1];

				selectUnit.append(mapColumnIndexes(columns2, tempRecord, positions2));

				//去掉最后的,
				String tempStr = selectUnit.toString();
				if (tempStr.endsWith(","))
				{
					tempStr = tempStr.substring(0, tempStr.length() - 1);
				}

				// The last display slot points at the "id id" column; if display columns "name,id
				// id" and bring columns "id id,code" give select "name,id id,code", then
				// positions1 is 0,1,2,2 and positions2 is 0,2,3.
				positions1[positions1.length - 1] = Integer.parseInt( (String) tempRecord.
						get("id id")) + 1 + "";

				// Each split row is one wider than its column list, because slot 0 holds the
				// leading value.
				pgd.columnCount = (positions1.length);
				pgb.columnCount = (positions2.length);

				// 排序字段的不在列表列和传递列中
				String ord = this.orderBy;
				// Strips asc and desc, turns "+" into commas and drops spaces, so "code,id desc "
				// becomes "code,id".
				if (!StringUtil.isEmpty(ord))
				{
					if ( (ord.indexOf(" asc") >= 0) ||
						(ord.indexOf(" desc") >= 0))
					{
						ord = ord.replaceAll(" asc\\b", "");
						ord = ord.replaceAll(" desc\\b", "");
						ord = ord.replace("+", ",");
						ord = ord.replace(" ", "");
					}
				}

				// Only multi-column orders are checked; each order column missing from the select
				// list, other than id, is appended to both the select list and pg.columnList.
				if (ord.indexOf(",") >= 0)
				{
					String[] orderColumns = ord.split(",");
					for (int i = 0; i < orderColumns.length; i++)
					{
						if ( ("," + tempStr + ",").indexOf("," +
								orderColumns[i].trim() + ",") < 0)
						{
							if (!orderColumns[i].trim().equalsIgnoreCase("id"))
							{
								tempStr = tempStr + "," + orderColumns[i];
								pg.columnList = pg.columnList + "," + orderColumns[i]; //增加到其它列当中去
							}
						}
					}
				}

				// The row width counts every selected column plus the leading value.
				pg.columnCount = (StringUtil.split(tempStr, ",").length + 1);

				//替换动态弹出字段
				if (tempStr.indexOf("[") >= 0 && tempStr.indexOf("]") >= 0)
				{
					// A "[col]" placeholder in the select list becomes the quoted, escaped value
					// of that dynamic filter's parameter or mobile control value, or '' when
					// absent; then "|" becomes ",".
					for (int i = 0; dynamicFilters != null &&
						 i < dynamicFilters.length; i++)
					{
						String ctemp = this.dynamicFilters[i].columnName;
						temp = "";
						if (request.getParameter(ctemp) != null)
						{
							temp = StringUtil.escapeSql(URLDecoder.decode(request.getParameter(ctemp)));
						}
						else
						{
							//如果从request获得为0或者null,判断是否是手机弹窗，如果是，取参数值
							if (!StringUtil.isEmpty(request.getParameter("mobilePopControlParams")))
							{
								//如果手机的弹出控制参数不为空,那么取值
								temp = (String) StringUtil.parseDataMap(request.getParameter("mobilePopControlParams")).get(ctemp);
								if (temp != null)
								{
									temp = StringUtil.escapeSql(temp);
								}
							}
						}
						tempStr = tempStr.replaceAll("\\[" + ctemp + "\\]", "'" + StringUtil.normalize(temp) + "'");
					}
					tempStr = tempStr.replaceAll("\\|", ","); //替换所有|为，
				}
				//替换rep_item中的字段
				String replaceKey = request.getParameter("rep_item");
				// rep_item lists parameter names; each "[name]" in the select list becomes the
				// quoted, decoded and escaped value from the request or from the
				// pop_replace_item_params map.
				if (!StringUtil.isEmpty(replaceKey))
				{
					String replaceValue = "";
					String[] temp1 = replaceKey.split(",");
					for (int i = 0; i < temp1.length; i++)
					{
						replaceValue = "";
						if (!StringUtil.isEmpty(request.getParameter(temp1[i])))
						{
							replaceValue = request.getParameter(temp1[i]);
						}
						if (StringUtil.isEmpty(replaceValue))
						{
							String strCtrParams = request.getParameter(
									"pop_replace_item_params");
							if (!StringUtil.isEmpty(strCtrParams))
							{ //如果手机的弹出控制参数不为空,那么取值
								replaceValue = (String) StringUtil.
										parseDataMap(strCtrParams).get(temp1[i]);
							}
						}
						if (!StringUtil.isEmpty(replaceValue))
						{
							replaceValue = URLDecoder.decode(replaceValue);
						}
						tempStr = tempStr.replaceAll("\\[" + temp1[i] + "\\]",
								"'" + (replaceValue == null ? "" : StringUtil.escapeSql(replaceValue)) + "'");
					}
				}

				// "top" caps the rows at maxDisplayLine; the order uses the stored orderBy with
				// asc and desc intact, not the stripped copy.
				String findListSql = "select top " + this.maxDisplayLine + " " + tempStr + " from " +
						this.optionIdsTable + "  " + filterClause + this.czFilterClause(request) + " order by " + this.orderBy;

				// The result's element 0 holds the total count at [0][0], and element 1 holds the
				// page rows as one flat array of pg.columnCount values per row.
				String[][] findListTResult = DbQuery.queryPage(findListSql,
						pg.currentPage,
						pg.pageSize);

				pg.recordCount = StringUtil.toInt(findListTResult[0][0]);

				pgd.recordCount = StringUtil.toInt(findListTResult[0][0]);
				pgb.recordCount = StringUtil.toInt(findListTResult[0][0]);

				pg.extras = findListTResult[1];


				// For display requests, a column with a non-empty list_value_template gets each
				// row's value put into its "[col]" marker, so template "<b>[name]</b>" and value
				// "Ann" give "<b>Ann</b>".
				if (myType.equalsIgnoreCase("display"))
				{
					String[] tempcol = tempStr.split(",");
					for (int i = 0; i < tempcol.length; i++)
					{
						String findTemplateSql = "select list_value_template from xt_list_item where table_col_name='" +
								StringUtil.escapeSql(tempcol[i]) +
								"' and table_name='" + this.optionIdsTable +
								"' and list_id='" + this.optionIdsTable +
								"_list'";
						String[] findTemplateResult = DbQuery.query(
								findTemplateSql);
						if (findTemplateResult ==
							null || findTemplateResult.length == 0)
						{
							continue;
						}
						if (StringUtil.isEmpty(findTemplateResult[0]))
						{
							continue;
						}
						for (int j = 0; j < pg.extras.length; j += tempcol.length + 1)
						{
							String cTemp = tempcol[i];
							pg.extras[j + i + 1] =
									findTemplateResult[0].replaceAll("\\[" +
									cTemp + "\\]", pg.extras[j + i + 1].
									toString());
						}
					}
				}
				// The page's row count is extras.length / pg.columnCount, and each output row
				// takes positions1.length or positions2.length slots.
				String[] extrasDisplay = new
						String[positions1.length * (pg.extras.length / pg.columnCount)];
				String[] extrasBring = new
						String[positions2.length * (pg.extras.length / pg.columnCount)];
				int startDisplay = 0;
				int startBring = 0;
				// With the example offsets, row "1","Ann","7","C1" becomes display
				// "1","Ann","7","7" (the leading value, the display columns, then the id value)
				// and bring "1","7","C1".
				for (int i = 0; i < pg.extras.length; i += pg.columnCount)
				{
					System.arraycopy(pg.extras, i, extrasDisplay, startDisplay,
									 positions1.length - 1);
					extrasDisplay[startDisplay + positions1.length - 1] =
							pg.extras[i +
							Integer.parseInt(positions1[positions1.length - 1])] + "";
					startDisplay += positions1.length;
					for (int j = 0; j < positions2.length; j++)
					{
						extrasBring[startBring * positions2.length + j] =
								pg.extras[i + Integer.parseInt(positions2[j])].toString();
					}
					startBring++;
				}

				pgd.extras = extrasDisplay;
				pgb.extras = extrasBring;

				// Callers get the display navigator under "display" and the bring navigator under
				// "bring".
				HashMap table = new HashMap();
				table.put("display", pgd);
				table.put("bring", pgb);
				return table;
			}

//ids: 以逗号分隔的id列表,为null时不限制
		public final PageNavigator queryRows(HttpServletRequest request, String ids)
			{
				// Unpaged variant: it selects only the resolved bring columns, and recordCount is
				// recomputed from the returned rows.
				PageNavigator pg = new PageNavigator();
				pg.pageSize = this.displayLine;
				pg.pageScale = 1;
				pg.currentPage = (request.getParameter("start_page") ==
								  null ?
								  1 :
								  Integer.parseInt(request
												   .getParameter("start_page"))); //current page
				pg.recordCount = (request.getParameter("sum_count") == null ?
								  -1 :
								  Integer.parseInt(request
												   .getParameter("sum_count"))); //total rows
				String filterClause = " where 1=1  ";
				String tempStr = BringItems.resolve(request,
						request.getParameter("bringinitems"));
				pg.columnCount = (StringUtil.split(tempStr, ",").length + 1);
				String temp = null;
				for (int i = 0; dynamicFilters != null && i < dynamicFilters.length;
					 i++)
				{ //所有需要过滤的字段
					String ctemp = this.dynamicFilters[i].columnName;
					// Here a dynamic filter value comes only from the request parameter, with no
					// mobile fallback; a missing one normalizes to an empty value first.
					temp = StringUtil.escapeSql(URLDecoder.decode(StringUtil.normalize(request.getParameter(ctemp))));
					if (StringUtil.isEmpty(temp))
					{
						temp = "";
					}
					if (!StringUtil.isEmpty(temp) ||
						this.dynamicFilters[i].allowEmpty.equalsIgnoreCase("1"))
					{ //可以为空
						if (this.dynamicFilters[i].operator.equalsIgnoreCase("like"))
						{
							filterClause += " and " + ctemp + " like '%" +
									temp + "%'";
						}
						else if (this.dynamicFilters[i].operator.
								 equalsIgnoreCase(
										 "notlike"))
						{
							filterClause += " and " + ctemp + " not like '%" +
									temp + "%'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("="))
						{
							filterClause += " and " + ctemp + "='" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("<>"))
						{
							filterClause += " and " + ctemp + "<>'" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("<"))
						{
							filterClause += " and " + ctemp + "<'" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase("<="))
						{
							filterClause += " and " + ctemp + "<='" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase(">"))
						{
							filterClause += " and " + ctemp + ">'" + temp +
									"'";
						}
						else if (this.dynamicFilters[i].operator.equalsIgnoreCase(">="))
						{
							filterClause += " and " + ctemp + ">='" + temp +
									"'";
						}
					}
				}

				// Fills "[col]" placeholders from the dynamic filter parameters, then turns "|"
				// into ",".
				if (tempStr.indexOf("[") >= 0 && tempStr.indexOf("]") >= 0)
				{
					for (int i = 0; dynamicFilters != null && i < dynamicFilters.length;
						 i++)
					{
						String ctemp = this.dynamicFilters[i].columnName;
						String tempVal = StringUtil.escapeSql(URLDecoder.decode(StringUtil.normalize(request.getParameter(ctemp))));
						tempStr = tempStr.replaceAll("\\[" + ctemp + "\\]",
								"'" + tempVal + "'");
					}
					tempStr = tempStr.replaceAll("\\|", ","); //替换所有|为，
				}
				//替换rep_item中的字段
				String replaceKey = request.getParameter("rep_item");
				// Each rep_item name's "[name]" placeholder becomes the quoted, decoded and
				// escaped value of that request parameter.
				if (!StringUtil.isEmpty(replaceKey))
				{
					String[] temp1 = replaceKey.split(",");
					for (int i = 0; i < temp1.length; i++)
					{
						temp = StringUtil.escapeSql(URLDecoder.decode(StringUtil.normalize(request.getParameter(temp1[i]))));
						tempStr = tempStr.replaceAll("\\[" + temp1[i] + "\\]",
								"'" + temp + "'");
					}
				}

				String findListSql =
						"select top " + this.maxDisplayLine + " " + tempStr +
						" from " + this.optionIdsTable + "  " +
						filterClause;
				// The pattern needs commas on both sides of an id, so ids must be written like
				// ",3,7," to match ids 3 and 7; null applies no restriction.
				if (ids != null)
				{
					findListSql = findListSql + " and '" + ids +
							"' like '%,'+id+',%'";
				}
				findListSql = findListSql + " order by " + this.orderBy;

				// Each row holds the selected columns plus one leading value, which sets the
				// divisor for the count.
				String[] findListTResult = DbQuery.queryRows(findListSql);
				pg.recordCount = findListTResult.length / (tempStr.split(",").length +
						1);
				pg.extras = findListTResult;
				return pg;
			}

		/**
		 * Returns " " unless a cz_id is given and czbm maps to a non-empty template; then it
		 * returns " and (template) " with every "cz_id" text replaced by the escaped id, so
		 * "bill_id=cz_id" with id 5 gives " and (bill_id=5) ".
		 */
		private String czFilterClause(HttpServletRequest request)
			{
				String czbm = request.getParameter("czbm");
				String czId = request.getParameter("cz_id");//取操作ID
				// Refusing ids that contain "cz_id" ensures the replace loop below terminates,
				// since each pass removes one occurrence.
				if (StringUtil.isEmpty(czId) || czId.indexOf("cz_id") >= 0)
				{
					return " ";
				}
				String filterClause = "";
				String whereString = null;
				if (!StringUtil.isEmpty(czbm) && !StringUtil.isEmpty(czId))
				{
					whereString = (String) this.czTransferMap.get(czbm);
					if (StringUtil.isEmpty(whereString))
					{
						whereString = null;
					}
				}
				if (whereString == null)
				{
					if (StringUtil.isEmpty(filterClause))
					{
						filterClause = " ";
					}
					return filterClause;
				}
				//替换cz_id
				filterClause += " and (" + whereString + ") ";
				String czIdValue = StringUtil.escapeSql(czId);
				while (filterClause.indexOf("cz_id") >= 0)
				{
					filterClause = StringUtil.replace(filterClause,
														  "cz_id",
														  czIdValue);
				}

				if (StringUtil.isEmpty(filterClause))
				{
					filterClause = " ";
				}
				return filterClause;
			}

		/**
		 * Appends each new column to the select list and records its 0-based place in map;
		 * locations[0] is "0" and locations[i + 1] is the column's place plus one, so a repeated
		 * column reuses its first offset.
		 */
		private static String mapColumnIndexes(String[] columns, HashMap map,
				String[] locations)
			{
				StringBuffer result = new StringBuffer();
				locations[0] = "0";
				for (int i = 0; i < columns.length; i++)
				{
					String column = columns[i].trim();
					if (!map.containsKey(column))
					{
						// The map size before the put is the column's 0-based place; after the put
						// it equals that place plus one, which is the row offset.
						map.put(column, map.keySet().size() + "");
						result.append(column);
						result.append(",");
						locations[i + 1] = map.keySet().size() + "";
					}
					else
					{
						locations[i + 1] = Integer.parseInt( (String) map.get(
								column)) + 1 + "";
					}
				}
				return result.toString();
			}

		// 不声明受检异常而将其原样抛出
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
			{
				// The cast is unchecked and erased, so the original throwable propagates
				// unchanged.
				throw (T) thrown;
			}
	}
