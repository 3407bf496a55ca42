/*
 * Builds the HTML rows of a permission-editing table for one permission group and menu, and saves
 * the submitted form back into xt_qxz_qx. buildModulIdList turns a menu-tree id prefix into a
 * quoted SQL IN list of module ids, following dependency links until no new id appears; both
 * public methods use it. buildPermissionRows merges module button metadata with the group's stored
 * rows and emits one table row per module, with form fields named by row index (mid_, bm_, zdbm_,
 * zdbmbh_, time_, filter_). savePermissions reads those same indexed fields back, adds implied
 * modules (list modules for workflow audit modules, parent bills, next modules), replaces the
 * group's rows in one batch and refreshes the group's users.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 菜单权限设置工具类。
 * 负责根据权限组和菜单树计算模块权限列表，
 * 以及将用户提交的权限数据持久化到xt_qxz_qx表。
 */
public final class ModulPermissions
{
    /**
     * 根据菜单树ID查找所有相关模块ID列表（包含依赖模块）。
     * 先从菜单树获取直接模块，再循环查找依赖的模块，
     * 直到没有新的模块ID加入为止。
     * @param menuTreeId 菜单树ID
     * @return 构造好的SQL IN条件字符串 (如 'a','modul1','modul2',...)，菜单下无模块时返回空串
     */
    private static String buildModulIdList(String menuTreeId )
    {
    	// modulIds serves as a set for fast "already seen" checks, while modulIdList keeps
    	// insertion order so each round can expand only the ids added in the previous round.
    	ObjectCache modulIds = new ObjectCache();
		ArrayList modulIdList = new ArrayList();
		String sql = null;
        String[] results = null;
		// The trailing % makes the LIKE match the given node and every node whose id starts with
		// it, and the join keeps only modules with xtbz = '0'.
		sql = "select distinct modul_id from xt_menu_tree,xt_modul where xt_menu_tree.id like '" + StringUtil.escapeSql(menuTreeId) + "%' and xt_modul.id = xt_menu_tree.modul_id and  xtbz = '0' " ;
        if((results = DbQuery.query(sql)) != null  &&  results.length > 0)
        {
        	for(int i=0;i<results.length;i++){
        		modulIdList.add(results[i]);
        		modulIds.put(results[i],results[i]);
        	}
        	// newFrom marks the first id not yet expanded; each round queries only ids from
        	// newFrom to the current end, so the loop stops when a round adds no new id.
        	int newFrom = 0;
			while(newFrom<modulIdList.size()){
				// The placeholder literal keeps the IN list non-empty and lets every real id be
				// appended with a leading comma.
				String newIdSql = "'aaaaaaaaaaaaaaaaa'";
				for(int j=newFrom;j<modulIdList.size();j++){
					newIdSql = newIdSql + ",'" + StringUtil.escapeSql((String)modulIdList.get(j)) + "'";
				}
				newFrom = modulIdList.size();
				// Dependent modules come from up to three unioned queries: modules of bills
				// flagged is_depand for the current modules' display bills, optionally their
				// next_modul_id, and modules whose display bill is the list behind a count shown
				// by a current module.
				sql = "select distinct modul_id from xt_bill_modul_define where  is_depand = '1' and bill_id in(select display_bill_id from xt_modul where id in ( " + newIdSql + " )) union ";
				// The next-module query is added only when some id of this round contains one of
				// these substrings; the test runs on the whole joined IN string.
				if(newIdSql.indexOf("_treeModul")>=0||newIdSql.indexOf("xt_000001")>=0 ||newIdSql.indexOf("xt_000000")>=0){
					 sql = sql + "select next_modul_id from xt_modul where id in ("+ newIdSql + ") union ";
				}
				sql = sql + " select  d.id from xt_count a   ,xt_modul b,xt_list c, xt_modul d where  a.id = b.display_bill_id	and a.list_id = c.id and c.id = d.display_bill_id and b.id in ("+newIdSql+")";
	        	// A null or empty result means this round found nothing new, so expansion stops.
	        	if((results = DbQuery.query(sql)) != null  &&  results.length > 0){
	        		for(int i=0;i<results.length;i++){
	        			if(! StringUtil.isEmpty(results[i])){
		        			String modulid = (String)modulIds.get(results[i]);
		        			// Ids already in the set are skipped, which keeps modules that depend
		        			// on each other from being added again and looping forever.
		        			if(StringUtil.isEmpty(modulid)){
		        				modulIdList.add(results[i]);
		        				modulIds.put(results[i],results[i]);
		        			}
		        		}
	        		}
	        	}else break;
			}
        	
        	// The final list starts with the placeholder 'a' so every id can take a leading comma;
        	// for ids m1 and m2 the result is 'a','m1','m2'.
        	String modulIdSql = "'a'";
        	for(int i=0;i<modulIdList.size();i++) {
        		modulIdSql = modulIdSql + ",'" + StringUtil.escapeSql((String)modulIdList.get(i)) + "'" ;
        	}
            return modulIdSql; 
        }else  return "" ;
    }

    /**
     * 构建权限设置页面所需的HTML行数据和权限行数。
     * 综合单据元数据、用户权限和组织机构选项，生成权限设置表格。
     * @param permissionGroupId 权限组ID
     * @param menuTreeId 菜单树ID
     * @param request HTTP请求
     * @return String[2]数组，[0]为HTML行字符串，[1]为权限行数(String)；菜单下无模块时返回空数组
     */
    public static String[] buildPermissionRows(
                                                String permissionGroupId,
                                                String menuTreeId,
                                                HttpServletRequest request )
    {
        // An empty string means the menu has no modules, so the caller gets a zero-length array
        // instead of the two-element result.
        String modulIdSql = buildModulIdList( menuTreeId );
        if(StringUtil.isEmpty(modulIdSql))  return new String[0] ;
        ArrayList permRows = new ArrayList();

        // 加载模块按钮信息
        String[] results = null;
        String sql = null;
        // Sorting by table_name and code_order keeps all buttons of one bill next to each other,
        // which the rowspan merging below relies on.
        sql = "select id,table_name,bill_title,button_title from v_xt_modul_button_title where id in ( " + modulIdSql + " ) order by table_name desc,code_order";
        results = DbQuery.query(sql);

        // The query result is flat with four columns per row, so row k occupies indexes 4k to 4k+3
        // (rowIdx<<2 is rowIdx*4); for example rowIdx 2 reads indexes 8 to 11.
        for(int rowIdx=0;rowIdx<results.length/4;rowIdx++)
        {
        	ModulPermRow row = new ModulPermRow();
        	row.modulId = results[(rowIdx<<2)];
            row.tableName = results[(rowIdx<<2)+1];
            row.billTitle=results[(rowIdx<<2)+2];
            row.buttonTitle=results[(rowIdx<<2)+3];
            permRows.add(row);
        }

        // 加载已有权限记录并合并
        sql = "select modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx,limitdays,filter,table_name,bill_title,button_title from xt_qxz_qx a,v_xt_modul_button_title b where a.modul_id=b.id and a.qxz_id ='" + StringUtil.escapeSql(permissionGroupId) + "'";
        if((results = DbQuery.query(sql)) != null  &&  results.length > 0)
        {
        	// Stored rows have nine columns; each is compared case-insensitively against every
        	// metadata row, and a match marks the row granted and overwrites it with the stored
        	// settings and titles.
        	for(int rowIdx=0;rowIdx<results.length/9;rowIdx++)
			{
				for(int i=0;i<permRows.size();i++)
				{
					ModulPermRow row = (ModulPermRow)permRows.get(i);
					if(results[rowIdx*9].equalsIgnoreCase(row.modulId))
					{
						row.granted = true ;
                		row.dataQx = results[(rowIdx*9)+1];
                		row.dataTdbmsqx = results[(rowIdx*9)+2];
                		row.dataTdbmqxlx = results[(rowIdx*9)+3];
                		row.limitDays = StringUtil.toInt(results[(rowIdx*9)+4]);
                		row.filter = results[(rowIdx*9)+5];
                		row.tableName=results[(rowIdx*9)+6];
                		row.billTitle=results[(rowIdx*9)+7];
                		row.buttonTitle=results[(rowIdx*9)+8];
                		permRows.remove(i);
                		permRows.add(i,row);
                		
					}
				}				
			}
        }
        
        // 构建组织机构与单据选项
        String qx_option_sql = "select code_value,code_title from xt_inneroption_code where group_name = '数据权限' and ischild='1' and enabled='1' order by code_order " ;
        // The result is flat value/title pairs of the enabled data-permission options, which
        // buildBmSelect renders as the bm_ select.
        String[] qx_option = DbQuery.query(qx_option_sql);

        // Code table "000" supplies the value/title pairs for the hidden zdbm_ department
        // multi-select.
        String[] dc_option = CodeTable.getCodes("000",request);
        String[] szbm_option = new String[4] ;
        szbm_option[0]="0";
        szbm_option[1]="不包括下级部门";
        szbm_option[2]="1";
        szbm_option[3]="包括下级部门";
        
        String htmlContent = "" ;
		String NewLine = "\r\n" ;
		String style = null ;
		String strShowValue = "1" ;
		// The bill definitions must be loaded before the getModulDef lookups made for every row
		// below.
		BillDefineCache.ensureLoaded();
        ArrayList htmlRows = new ArrayList();
        
        // 逐行构建HTML表格行
        for(int i=0;i<permRows.size();i++)
        {
        	ModulPermRow row = (ModulPermRow) permRows.get(i);
        	String style_str = "" ;
			// Granted rows render the checkbox checked and show the settings button; other rows
			// hide that button until the checkbox is ticked.
			if(row.granted)
			{
				style = "" ;
				style_str = " checked" ;
			}else
			{
				style = "style='display:none;'" ;
				style_str = " " ;
			}
			
            // 统计同一单据的连续行数，用于合并单元格
			int rows = 1;
            // rows becomes the rowspan of the bill-title cell: a row with the same title as the
            // previous one gets 0 and emits no title cell, while the first row of a run counts its
            // following equal titles. Titles A, A, B give 2, 0, 1.
            if(i>0&&row.billTitle.equals(((ModulPermRow)permRows.get(i-1)).billTitle)) rows = 0;
            else 
            {
            	for(int j=i+1;j<permRows.size();j++)
            	{
            		if(row.billTitle.equals(((ModulPermRow)permRows.get(j)).billTitle)) rows++;
            		else break ;
            	}
            }
            htmlContent += "   <tr>" + NewLine;
            if(rows>0){
   				htmlContent += "    <td nowrap align=\"center\" rowspan='" + String.valueOf(rows) + "' class='x_list_result_td00'>" + row.billTitle + "&nbsp;</td>" + NewLine;
            }
            // The displayed number is 1-based, but every field name uses the 0-based index i,
            // which savePermissions reads back as rows 0 to lc-1.
            htmlContent += "    <td nowrap align=\"center\"  class='x_list_result_td00'>" + Integer.toString(i + 1) + "&nbsp;</td>" + NewLine;
            // When the module's itemRightFlag is "1", the checkbox also toggles the bdxmqx_
            // settings button, which is emitted only in that case further down.
            if(!BillDefineCache.getModulDef(row.modulId).itemRightFlag.equalsIgnoreCase(strShowValue)) 
            {
            	htmlContent += "<td nowrap  class='x_list_result_td00'><input type=\"checkbox\" name=\"mid_" + Integer.toString(i) + "\" value=\"" + row.modulId + "\"  " + style_str + ">" + row.buttonTitle + "</td>" + NewLine;
			}else{
        		htmlContent += "<td nowrap  class='x_list_result_td00'><input type=\"checkbox\" name=\"mid_" + Integer.toString(i) + "\" value=\"" + row.modulId + "\"  " + style_str + " onclick=\"if(this.checked) document.getElementById('bdxmqx_" + Integer.toString(i) + "').style.display=''; else document.getElementById('bdxmqx_" + Integer.toString(i) + "').style.display='none' ;\">" + row.buttonTitle + "</td>" + NewLine;
        	}
            
            htmlContent += "    <td nowrap  class='x_list_result_td00'>" ;
            // The current dataQx preselects the matching option of the bm_ select.
            htmlContent += buildBmSelect(qx_option,Integer.toString(i),row.dataQx) + NewLine ;
            htmlContent += "    </td>" ;
             
            htmlContent += "    <td  class='x_list_result_td00'>" ;
            // The stored comma-wrapped department list preselects the options of the zdbm_
            // multi-select.
            htmlContent += buildMultiSelect(dc_option,"zdbm_" + Integer.toString(i),row.dataTdbmsqx) + NewLine ;
            htmlContent += " ";
            // 部门范围类型固定以隐藏项提交值"1"
            if(szbm_option!=null&&szbm_option.length>=2)
            	htmlContent += "<select name=\"zdbmbh_" + Integer.toString(i) + "\"  style=\"display:none\"><option value='1' selected></option> " + NewLine + "</select>" + NewLine ;
            htmlContent += NewLine ;
            htmlContent += "    </td>" ;
            
            // The day-limit input is shown only when the table's recordFlag is "1"; otherwise it
            // is still emitted inside a hidden div, so time_ is submitted for every row.
            TableDefine tableDtl = TableDefCache.getTableDefine(row.tableName);
            if(tableDtl !=null && tableDtl.recordFlag.equals(strShowValue))
            	htmlContent += "<td nowrap class='x_list_result_td00' ><input type=\"text\" size='4' name=\"time_" + Integer.toString(i) + "\" value=\"" + row.limitDays + "\" > 日内数据</td>" + NewLine ;	
			else{
				htmlContent += "<td nowrap class='x_list_result_td00' ><div style='display:none'><input type=\"text\" size='4' name=\"time_" + Integer.toString(i) + "\" value=\"" + row.limitDays + "\" > 日内数据</div>&nbsp;</td>" + NewLine ;
			}
			
            // Only the filter value is passed through escapeValue before being placed in the
            // input's value attribute.
            htmlContent += "<td nowrap class='x_list_result_td00_gj'><input type=\"text\"  size='6' name=\"filter_" + Integer.toString(i) + "\" value=\"" + StringUtil.escapeValue(row.filter) + "\"> <img src=\"/emadmin/images/c2/button/choose.gif\" border=0  onMouseOver=this.style.cursor=\"hand\" onclick=\"qx_pop_editor(filter_" + Integer.toString(i) + ")\"/></td>" + NewLine;

            htmlContent += "<td nowrap class='x_list_result_td00'>&nbsp;";
			if(BillDefineCache.getModulDef(row.modulId).itemRightFlag.equalsIgnoreCase(strShowValue)) {
				htmlContent += "<input type=button id='bdxmqx_" + Integer.toString(i) +  "' " + style + " class=smallButton value='设&nbsp;&nbsp;置' onclick=\"billqx_pop_editor('" + permissionGroupId + "','" + row.modulId + "')\">";
			}    
                    
            htmlContent += "&nbsp;</td>" + NewLine;
            htmlContent += "  </tr>" + NewLine ;
            
            // Each row's HTML is collected separately, and htmlContent is reset so the next row
            // starts empty.
            htmlRows.add(htmlContent);
            
            htmlContent = "" ;  	
        }
		
		htmlContent = "";
		for(int i=0;i<htmlRows.size();i++){
			htmlContent += (String)htmlRows.get(i) ;
		}
        // Element [1] is the number of rows, which is also the number of indexed field groups in
        // the generated form.
        return new String[]{ htmlContent, String.valueOf( permRows.size() ) };
    }

    /**
     * 构建数据权限下拉选择框的HTML。
     * 当选中值为"2"时会额外提供详情链接。
     * @param options  选项数组 [值, 显示标签, ...]
     * @param selectId 选择框的唯一标识
     * @param selValue 已选中的值
     * @return HTML格式的select元素字符串
     */
    private static String buildBmSelect( String[] options, String selectId, String selValue )
    {
		String NewLine = "\r\n" ;
        // Fewer than one value/title pair yields an empty string, so no bm_ field is rendered for
        // the row.
        if(options==null||options.length<2) return "" ;
        String htmlContent = "<select name=\"bm_" + selectId + "\"   onchange=\"_show_zdbm('" + selectId +"')\"> " + NewLine ;
        // Options are flat pairs with the value at 2i and the label at 2i+1; matching is
        // case-insensitive, and a null selValue selects nothing, leaving the browser's default
        // first option.
        for(int i=0;i<options.length/2;i++){
        	if(selValue != null &&  options[(i<<1)].equalsIgnoreCase(selValue)){
        		htmlContent += "	     <option value=\"" + options[(i<<1)] + "\"  selected>" + options[(i<<1)+1] + "</option>" + NewLine;
           	}else{
        		htmlContent += "	     <option value=\"" + options[(i<<1)] + "\"  >" + options[(i<<1)+1] + "</option>" + NewLine;            		
        	}

        }
        htmlContent += "</select>";
        // Value "2" adds a detail link that calls the same handler as the select's onchange.
        if(selValue != null &&  selValue.equalsIgnoreCase("2")){
			htmlContent += "<a id=\"show_detail_" + selectId +"\" style=\"display:''\" href=\"#\" onClick=\"_show_zdbm('" + selectId +"')\"> －＞详情</a>" + NewLine ;	
		}
		return htmlContent ;     
	}
	
	/**
     * 构建隐藏的多选下拉框的HTML（用于指定部门选择），选项按编码长度缩进。
     * @param options    选项数组 [值, 显示标签, ...]
     * @param selectName 选择框的名称属性
     * @param selValue   已选中的值（逗号分隔格式）
     * @return HTML格式的多选select元素字符串
     */
	private static String buildMultiSelect( String[] options, String selectName, String selValue )
	{
		String NewLine = "\r\n" ;
        // Fewer than one value/title pair yields an empty string, so no zdbm_ field is rendered.
        if(options==null||options.length<2) return "" ;
        String htmlContent = "<select name=\"" + selectName + "\" style=\"display:none\" size=\"4\" multiple> " + NewLine ;
        for(int i=0;i<options.length/2;i++)
        {
        	// selValue is stored as ",a,b," (see savePermissions), so wrapping the option code in
        	// commas gives an exact token match: ",001," is found in ",001,002,", but code "01" is
        	// not.
        	if(selValue != null  && selValue.indexOf("," + options[(i<<1)] + ",") >= 0 )
        	{
        		// The indent depth is the code length divided by 3, minus 1; for example a
        		// 6-character code gets depth 1 and a 3-character code gets depth 0.
        		htmlContent += "	     <option value=\"" + options[(i<<1)]+ "\"  selected>" + StringUtil.indent(options[(i<<1)].length()/3-1) + options[(i<<1)+1] + "</option>" + NewLine;
        	}else
        	{
        		htmlContent += "	     <option value=\"" + options[(i<<1)]+ "\"  >" + StringUtil.indent(options[(i<<1)].length()/3-1) + options[(i<<1)+1] + "</option>" + NewLine;
        	}
        	
        }
        htmlContent += "</select>" + NewLine ;
		return htmlContent ;     
	}
    
    /**
     * 保存用户提交的权限设置数据到数据库。
     * 从请求参数中解析权限行，自动补全依赖模块和关联模块，
     * 生成DELETE+INSERT语句批量保存到xt_qxz_qx表，
     * 最后刷新受影响用户的权限缓存。
     * @param request HTTP请求，包含权限设置表单数据
     */
    public static void savePermissions( HttpServletRequest request )
    {
    	ArrayList permRows = new ArrayList();
    	HashMap modulMap = new HashMap();
        // 获取当前权限组ID
        String permissionGroupId = request.getParameter("qxz_id");
        // Without a permission group id the method returns before reading or writing anything.
        if (StringUtil.isEmpty(permissionGroupId))return;
			
		// 从表单数据逐行构建 ModulPermRow 对象
		if (StringUtil.isEmpty(request.getParameter("lc")))return;
		// lc is the row count of the form; a checkbox that is not ticked is not submitted, so a
		// missing mid_ value means the row is skipped.
		int rows = StringUtil.toInt(request.getParameter("lc"));
		for(int rowIndex=0;rowIndex<rows;rowIndex++)
		{
			// 仅处理已勾选的行
			if (StringUtil.isEmpty(request.getParameter("mid_" + rowIndex)))continue;
			ModulPermRow row = new ModulPermRow();
            row.modulId = request.getParameter("mid_" + rowIndex);
            // modulMap records the submitted module ids so the workflow step can tell whether a
            // list module was already chosen.
            if(modulMap.get(row.modulId)==null) modulMap.put(row.modulId,"");
            row.dataQx = request.getParameter("bm_" + rowIndex);
            String[] zzbm = request.getParameterValues( "zdbm_" + rowIndex );
            String strVal = "" ;
            for(int j=0;zzbm!=null&&j<zzbm.length;j++)
            	strVal += "," + zzbm[j] ;
           	// Selected departments are joined with a leading and trailing comma, matching the
           	// token test in buildMultiSelect; ["001","002"] gives ",001,002," and no selection
           	// gives ",".
           	row.dataTdbmsqx = strVal+"," ;
           	row.dataTdbmqxlx = request.getParameter("zdbmbh_" + rowIndex);
            row.limitDays = StringUtil.toInt(request.getParameter( "time_" + rowIndex ));
            row.filter = request.getParameter( "filter_" + rowIndex );
            permRows.add(row);
		}
			
		
		/*同时添加多级审核的起单权限*/
		ArrayList totalPerms = new ArrayList();
		String sql = null;
		String[] results = null;
		for(int i=0;i<permRows.size();i++) totalPerms.add(permRows.get(i)) ;
		// Each submitted workflow audit module (id containing xt_wf and shenheModul but not
		// qxshenheModul) also grants its listModul counterpart with the same settings, unless that
		// list module was submitted itself; added rows are not queued again.
		while(!totalPerms.isEmpty()){
			ModulPermRow row = (ModulPermRow) totalPerms.get(0);
			totalPerms.remove(row);
			String modulId = row.modulId ;
			if(modulId.indexOf("xt_wf")>=0 && modulId.indexOf("shenheModul")>=0 && modulId.indexOf("qxshenheModul")<0 && modulMap.get(modulId.replaceAll("shenheModul","listModul"))==null){
				//补充该多级审核的起单查询权限
				ModulPermRow rr = new ModulPermRow();
				rr.modulId=modulId.replaceAll("shenheModul","listModul");
				rr.dataQx = row.dataQx;
				rr.dataTdbmsqx = row.dataTdbmsqx;
				rr.dataTdbmqxlx = row.dataTdbmqxlx;
				rr.limitDays = row.limitDays;
				rr.filter = row.filter ;
				permRows.add(rr);
			}
		}

		/*补充非菜单模块的父单据权限*/
		ObjectCache menuMap = new ObjectCache();
		// Modules listed in the menu tree need no parent bill added; only modules missing from
		// this map are checked below.
		sql = "select modul_id from xt_menu_tree";
		results = DbQuery.query(sql);
		for(int i=0;i<results.length;i++) menuMap.put(results[i],"menu");
		
        // 需要检查父单据的单据信息
        ObjectCache fatherModul = new ObjectCache();
	    sql = "select xt_bill_modul_define.bill_modul_id ,xt_bill_modul_define.modul_id from xt_bill_modul_define where  is_father = '1' " ;
        results = DbQuery.query(sql);
        // The map goes from child module id (second column) to its father bill module id (first
        // column), using rows flagged is_father = '1'.
        for(int i=0;results!=null&&results.length>0&&i<results.length/2;i++) fatherModul.put(results[((i<<1)+1)],results[(i<<1)]);
			
		// The queue is empty after the workflow step, so it is refilled with all rows, including
		// the added list modules.
		for(int i=0;i<permRows.size();i++) totalPerms.add(permRows.get(i));
		// 循环补充
		while (!totalPerms.isEmpty()){
			ModulPermRow modulRow = (ModulPermRow)totalPerms.get(0);
			totalPerms.remove(modulRow);
			
			String modulId = modulRow.modulId ;
			if(menuMap.get(modulId)==null){
				String fatherId = (String) fatherModul.get(modulId);
				// A missing parent is added once and pushed to the front of the queue so its own
				// parent is resolved next; a null parent counts as contained, which ends the
				// chain. Added parents copy the data settings but keep the default limitDays and
				// filter.
				if(! containsModul(permRows,fatherId)){
					ModulPermRow row = new ModulPermRow();
					row.modulId = fatherId ;
					row.dataQx = modulRow.dataQx;
					row.dataTdbmqxlx= modulRow.dataTdbmqxlx;
					row.dataTdbmsqx = modulRow.dataTdbmsqx;
					permRows.add(row);
					totalPerms.add(0,row);
				}
			}
		}
			
		/*补充后续模块*/
			ObjectCache nextModul = new ObjectCache();
			sql = "select id,next_modul_id from xt_modul where next_modul_id <>''";
			results = DbQuery.query(sql);
			// The map goes from module id to next_modul_id, for rows whose next_modul_id is not an
			// empty string.
			for(int i=0;results!=null &&results.length>0&& i<results.length/2;i++) nextModul.put(results[(i<<1)],results[((i<<1)+1)]);
			totalPerms.clear();
			// Next modules are collected in totalPerms and appended after the scan, so the loop
			// does not visit them and only one level of next modules is added.
			for(int i=0;i<permRows.size();i++)
			{	
				ModulPermRow row = (ModulPermRow) permRows.get(i);
				String nextId = (String)nextModul.get(row.modulId);
				if(!containsModul(permRows,nextId))
				{
					ModulPermRow r = new ModulPermRow();
					r.modulId = nextId ;
					r.dataQx = row.dataQx;
					r.dataTdbmqxlx= row.dataTdbmqxlx;
					r.dataTdbmsqx = row.dataTdbmsqx;
					totalPerms.add(0,r);
		        }
			}
        	for(int i=0;i<totalPerms.size();i++) permRows.add(totalPerms.get(i));
			
		
		// 校验与构建可执行SQL
		String menu_id = request.getParameter("menu_id");
        // Without menu_id the method returns here, so none of the rows computed above are written.
        if(StringUtil.isEmpty(menu_id)) return ;

		String modulIdSql = buildModulIdList(menu_id);
		// An empty module list becomes '' so the IN clause stays valid.
		if(StringUtil.isEmpty(modulIdSql)) modulIdSql = "''" ;
		// The first statement removes the group's rows for every module under the menu, so
		// unticked modules lose their permission.
		sql = "delete from xt_qxz_qx where qxz_id = '" + StringUtil.escapeSql(permissionGroupId) + "' and modul_id in (" +modulIdSql+")";
		ArrayList sqlList = new ArrayList();
        sqlList.add(sql);
		for(int i=0;!permRows.isEmpty()&&i<permRows.size();i++)
		{
			String newid = StringUtil.newId();
			ModulPermRow row = (ModulPermRow) permRows.get(i);
			// Each row is deleted before it is inserted, so implied modules outside the menu are
			// replaced rather than stored twice.
			sql = "delete from xt_qxz_qx where qxz_id='" + StringUtil.escapeSql(permissionGroupId) + "' and modul_id='" + StringUtil.escapeSql(row.modulId) + "' \r\n";
            sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx,limitdays,filter) values('" + newid + "','" + StringUtil.escapeSql(permissionGroupId) + "','" + StringUtil.escapeSql(row.modulId) + "','" + StringUtil.escapeSql(row.dataQx) + "','" + StringUtil.escapeSql(row.dataTdbmsqx) +"','"+StringUtil.escapeSql(row.dataTdbmqxlx)+"','"
				+ row.limitDays + "','" + StringUtil.escapeSql( row.filter ) + "')" ;
            sqlList.add(sql);
		}
        // 执行批量SQL
        String sqls[] = new String[sqlList.size()];
        sqlList.toArray(sqls);
        // All delete and insert statements go to the database in a single executeBatch call.
        DbExecutor.executeBatch(sqls);

        // 刷新权限组关联用户的缓存权限
        sql = "select distinct yh_id from xt_yh_qxz where qxz_id='" + StringUtil.escapeSql(permissionGroupId) + "'" ;
        // Users linked to the group are refreshed only after the batch has run, so their cached
        // permissions are rebuilt from the new rows.
        String[] userIds = DbQuery.query( sql );
        for( int i=0; i<userIds.length; i++ )
            UserQxRefresher.refreshUser( userIds[i] );
    }

    /**
     * 判断模块列表中是否已包含指定模块ID。
     * @param permRows 权限行列表
     * @param moduleId 要检查的模块ID
     * @return true表示已包含或模块ID为空（无需再补充）
     */
    private static boolean containsModul(ArrayList permRows,String moduleId)
	{
		// An empty id counts as already present, so callers add no row for a module that has no
		// parent or next module.
		if(StringUtil.isEmpty(moduleId)) return true ;
		for(int j=0;j<permRows.size();j++)
		{
			ModulPermRow row = (ModulPermRow)permRows.get(j);
			// Ids are compared case-insensitively, as in buildPermissionRows.
			if(row.modulId.equalsIgnoreCase( moduleId ))
			{
				return true ;
			}
		}
		return false ;	
	}
}
