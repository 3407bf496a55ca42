/*
 * Builds and runs SQL scripts that register batch operations (print, enable, disable, audit,
 * bookkeeping, delete, 核准 and close) for a table. Each operation writes four kinds of rows: a
 * delete-then-insert pair for xt_batch_bill, xt_modul, xt_qxz_qx and, usually, xt_menu_tree. Every
 * builder reads the table's TableDefine from TableDefCache, checks the flags it needs, and
 * assembles a list_filter condition. createBatchModules reads table names from four views and
 * derives each menu id from the parent module id. It splits each script on lineBreak, runs it with
 * DbExecutor.executeBatch, and clears all table caches once every section has finished.
 */
package com.lf.lfbase.batch;

import com.lf.lfbase.common.TableCacheRefresher;
import com.lf.lfbase.common.TableDefCache;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.UserQxRefresher;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 批量按钮模块相关功能
 */
public final class BatchSqlBuilder {
	
	/**
	 * Separator between statements. createBatchModules splits scripts on this same value, so no
	 * single statement may contain it, and changing it changes how scripts are cut into
	 * statements.
	 */
	private static String lineBreak = "\r\n"; //换行符
	
	/**
	 * 生成批量打印模块SQL
	 */
	public static String batchPrintSql(String tableName,String modul_id) throws Exception {
		String sql = "";
		TableDefine td = TableDefCache.getTableDefine(tableName);
		// The table must have its print flag equal to "1" (case ignored). Otherwise nothing is
		// built and the caller gets the exception.
		if (!td.printFlag.equalsIgnoreCase("1")) {
			throw new Exception("没有设置打印标志，不能进行批量打印");
		}
		
		// Quotes are doubled because this text is placed inside a SQL string literal. For
		// tableName "orders", the stored list_filter reads " orders.enabled='1' ", so only enabled
		// rows are offered for printing.
		String list_filter = " "+tableName+".enabled=''1'' ";
		// 打印批量单据设置
		sql = sql + "delete xt_batch_bill where id = '"+tableName+"_pprint'" +lineBreak;
		// The print bill stores an empty batch_sql_template, so this bill carries no update
		// statement. Its id is tableName_pprint, and its list_id points to tableName_List.
		sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values " +
		"('"+tableName+"_pprint','"+tableName+"批量打印','"+tableName+"_List','"+td.displayName+"批量打印','','" +
		" "+list_filter+"" +
		"  ','"+tableName+"','1') " +lineBreak;
		
		//定义模块
		sql = sql + "delete xt_modul where  id = '"+tableName+"_pprint_Modul'" +lineBreak;
		// display_bill_id ties the module to the xt_batch_bill row above (tableName_pprint). The
		// module opens the batch print page rather than the generic batch page.
		sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
		"values ('"+tableName+"_pprint_Modul','"+td.displayName+"批量打印','/emadmin/jsp/common/batch_bill_print_index.jsp','"+tableName+"_pprint','4','44','"+tableName+"')" +lineBreak;
		
		
		//模块权限设置
		sql = sql + "delete xt_qxz_qx where id = '"+tableName+"_pprint_admin' and qxz_id='admin' " +lineBreak;
		// Grants the admin permission group data_qx '4' on the new module. The row id
		// tableName_pprint_admin matches the delete just before it.
		sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_pprint_admin','admin','"+tableName+"_pprint_Modul','4')" +lineBreak;
		
		//菜单设置
		sql = sql + "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
		sql = sql + "insert into xt_menu_tree (id,name,modul_id,is_doc,table_name) values('"+modul_id+"','"+"批量打印'" +
				",'"+tableName+"_pprint_Modul','1','')" +lineBreak;
		return sql;
	}

	/**
	 * 生成批量启用模块SQL
	 */
	public static String batchEnableSql(String tableName,String modul_id) throws Exception {
		String sql = "";
		TableDefine td = TableDefCache.getTableDefine(tableName);
		if (!td.enabledControl.equalsIgnoreCase("1")) {
			throw new Exception("没有设置有效标志，不能进行批量启用");
		}
		
		// Offers only rows whose enabled is not '1'. The stored template sets enabled to '1', and
		// its [table_name] placeholder stays literal in the saved text.
		String list_filter = " "+tableName+".enabled<>''1'' ";
		// 批量单据设置
		sql = sql + "delete xt_batch_bill where id = '"+tableName+"_pqy'" +lineBreak;
		sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values " +
		"('"+tableName+"_pqy','"+tableName+"批量启用','"+tableName+"_List','"+td.displayName+"批量启用',' update [table_name] set enabled=  ''1'' ',' " +
				""+list_filter+"" +
		"  ','"+tableName+"','1') " +lineBreak;
		
		//定义模块
		sql = sql + "delete xt_modul where  id = '"+tableName+"_pqyp_Modul'" +lineBreak;
		sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
		"values ('"+tableName+"_pqyp_Modul','"+td.displayName+"批量启用','/emadmin/jsp/common/batch_bill.jsp','"+tableName+"_pqy','4','31','"+tableName+"')" +lineBreak;
		
		//模块权限设置
		sql = sql + "delete xt_qxz_qx where id = '"+tableName+"_pqyp_admin' and qxz_id='admin' " +lineBreak;
		sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_pqyp_admin','admin','"+tableName+"_pqyp_Modul','4')" +lineBreak;
		
		//菜单设置
		sql = sql + "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
		sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('"+modul_id+"','"+"批量启用'" +
				",'"+tableName+"_pqyp_Modul')" +lineBreak;
		return sql;
	}

	/**
	 * Mirror of batchEnableSql. It needs the same enabledControl flag, lists rows with
	 * enabled='1', stores a template that sets enabled to '0', and uses the _pjy and _pjyp
	 * suffixes with module type 39.
	 */
	public static String batchDisableSql(String tableName,String modul_id) throws Exception {
		String sql = "";
		TableDefine td = TableDefCache.getTableDefine(tableName);
		if (!td.enabledControl.equalsIgnoreCase("1")) {
			throw new Exception("没有设置有效标志，不能进行批量禁用");
		}
		
		String list_filter = " "+tableName+".enabled=''1'' ";
		// 批量单据设置
		sql = sql + "delete xt_batch_bill where id = '"+tableName+"_pjy'" +lineBreak;
		sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values " +
		"('"+tableName+"_pjy','"+tableName+"批量禁用','"+tableName+"_List','"+td.displayName+"批量禁用',' update [table_name] set enabled=  ''0'' ',' " +
				""+list_filter+"" +
		"  ','"+tableName+"','1') " +lineBreak;
		
		//定义模块
		sql = sql + "delete xt_modul where  id = '"+tableName+"_pjyp_Modul'" +lineBreak;
		sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
		"values ('"+tableName+"_pjyp_Modul','"+td.displayName+"批量禁用','/emadmin/jsp/common/batch_bill.jsp','"+tableName+"_pjy','4','39','"+tableName+"')" +lineBreak;
		
		//模块权限设置
		sql = sql + "delete xt_qxz_qx where id = '"+tableName+"_pjyp_admin' and qxz_id='admin' " +lineBreak;
		sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_pjyp_admin','admin','"+tableName+"_pjyp_Modul','4')" +lineBreak;
		
		//菜单设置
		sql = sql + "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
		sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('"+modul_id+"','"+"批量禁用'" +
				",'"+tableName+"_pjyp_Modul')" +lineBreak;
		return sql;
	}
	
	//批量记帐
	public static String batchBookkeepingSql(String tableName,String modul_id) throws Exception {
		String sql = "";
		TableDefine td = TableDefCache.getTableDefine(tableName);
		// Both the approval and the close flag must be "1". Approval is checked first, so a table
		// missing both reports the approval message.
		if (!td.approvalFlag.equalsIgnoreCase("1")) {
			throw new Exception("没有设置审核标志，不能进行批量记帐");
		}
		if (!td.closeFlag.equalsIgnoreCase("1")) {
			throw new Exception("没有设置记帐标志，不能进行批量记帐");
		}
		
		// The columns here are not qualified by table name. With closingFlag "1", the stored
		// filter becomes " shzt='1' and jzzt='0'  and gbzt='0' ", meaning approved, not yet booked
		// and not closed.
		String list_filter = " shzt=''1'' and jzzt=''0'' ";
		//添加关闭判断
		if(td.closingFlag.equalsIgnoreCase("1")){
			list_filter += " and gbzt=''0'' ";
		}
		// 批量记帐设置
		sql = sql + "delete xt_batch_bill where id = '"+tableName+"_pjz'" +lineBreak;
		// The template sets jzzt, records the booker and the date through the [userid] and
		// [getdate] placeholders, and is stored with type '1'.
		sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values " +"('"+tableName+"_pjz','"+tableName+"批量记账','"+tableName+"_List','"+td.displayName+"批量记账'," +
		"' update [table_name] set jzzt=  ''1'' ,jzr=''[userid]'' ,jzrq=''[getdate]'' ',' " +list_filter+"  ','"+tableName+"','1') " +lineBreak;
		
		//定义模块
		sql = sql + "delete xt_modul where  id = '"+tableName+"_pjzp_Modul'" +lineBreak;
		sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
		"values ('"+tableName+"_pjzp_Modul','"+td.displayName+"批量记账','/emadmin/jsp/common/batch_bill.jsp','"+tableName+"_pjz','4','31','"+tableName+"')" +lineBreak;
		
		//模块权限设置
		sql = sql + "delete xt_qxz_qx where id = '"+tableName+"_pjzp_admin' and qxz_id='admin' " +lineBreak;
		sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_pjzp_admin','admin','"+tableName+"_pjzp_Modul','4')" +lineBreak;
		
		//菜单设置
		if (!UserQxRefresher.hasMenu(tableName+"_pjzp_Modul")) 
		{
			// Reached only when UserQxRefresher.hasMenu reports no menu for tableName_pjzp_Modul.
			// An existing menu entry is then left untouched and modul_id is not rewritten.
			sql = sql + "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
			sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('"+modul_id+"','"+"批量记账'" +",'"+tableName+"_pjzp_Modul')" +lineBreak;
		}
		
		return sql;
	}
	
	//批量审核
	public static String batchAuditSql(String tableName, String modul_id)throws Exception {
		String sql = "";
		
		TableDefine td = TableDefCache.getTableDefine(tableName);
		if (!td.approvalFlag.equalsIgnoreCase("1")) {
			throw new Exception("没有设置审核标志，不能进行批量审核");
		}
		
		// The filter is qualified with td.tableName, not with the parameter. For a table t with
		// closingFlag and enabledControl set, it becomes " t.shzt<>'1'  and gbzt<>'1'  and
		// t.enabled='1'".
		String list_filter = " "+td.tableName+".shzt<>''1'' ";
		//添加关闭判断
		if(td.closingFlag.equalsIgnoreCase("1")){
			list_filter += " and gbzt<>''1'' ";
		}
		
		//添加失效
		if(td.enabledControl.equalsIgnoreCase("1")){
			list_filter += " and "+td.tableName+".enabled=''1''";
		}

		// 批量单据设置
		sql = sql + "delete xt_batch_bill where id = '"+tableName+"_ps'" +lineBreak;
		// The audit bill is stored with type '0', unlike the print, enable and bookkeeping bills.
		// Its template sets shzt, shr and shrq from [userid] and [getdate].
		sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values " +"('"+tableName+"_ps','"+tableName+"批量审核','"+tableName+"_List','"+td.displayName+"批量审核'," +
		"'update [table_name] set shzt = ''1'' ,shr=''[userid]'' ,shrq=''[getdate]'' ',' "+list_filter+" ','"+tableName+"','0') " +lineBreak;
		
		//定义模块
		sql = sql + "delete xt_modul where  id = '"+tableName+"_psp_Modul'" +lineBreak;
		sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
		"values ('"+tableName+"_psp_Modul','"+td.displayName+"批量审核','/emadmin/jsp/common/batch_bill.jsp','"+tableName+"_ps','4','30','"+tableName+"')" +lineBreak;
		
		//模块权限设置
		sql = sql + "delete xt_qxz_qx where id = '"+tableName+"_psp_admin' and qxz_id='admin' " +lineBreak;
		sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_psp_admin','admin','"+tableName+"_psp_Modul','4')" +lineBreak;
		
		//菜单设置
		sql = sql + "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
		sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('"+modul_id+"','"+"批量审核'" +",'"+tableName+"_psp_Modul')" +lineBreak;
		
		//删除列表界面对应的模块定义
		sql = sql + "delete xt_bill_modul_define where id = '"+tableName+"_list_"+tableName+"_psp_Modul'" +lineBreak;
		// Before this return, the script has also deleted the xt_bill_modul_define row with id
		// tableName_list_tableName_psp_Modul, the list screen's definition for the audit module.
		return sql;
	}
	
	//批量删除
	public static String batchDeleteSql(String tableName, String modul_id) {
		// No flag is required and nothing is thrown. The filter starts with "1=1" so each optional
		// condition can be appended with " and ". With approval and operate flags set on table t,
		// it becomes " 1=1 and t.shzt<>'1' and t.czlx<>'1'".
		String sql = "";
		
		TableDefine td = TableDefCache.getTableDefine(tableName);
		String list_filter = " 1=1";
		if (td.approvalFlag.equalsIgnoreCase("1")) {
			list_filter += " and "+td.tableName+".shzt<>''1''";
		}
		if (td.enabledControl.equalsIgnoreCase("1")) {
			list_filter += " and "+td.tableName+".enabled=''1''";
		}
		if (td.operateFlag.equalsIgnoreCase("1")) {
			list_filter += " and "+td.tableName+".czlx<>''1''";
		}
		
		// 批量单据设置
		sql = sql + "delete xt_batch_bill where id = '"+tableName+"_psc'" +lineBreak;
		// The template is a bare "delete from [table_name] ". The stored list_filter has no
		// leading space here, unlike the other builders.
		sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type)" +
				" values ('"+tableName+"_psc','"+tableName+"批量删除','"+tableName+"_List','"+td.displayName+"批量删除','delete from [table_name] '," +
				"'"+list_filter+"','"+tableName+"','0') " +lineBreak;
		
		//定义模块
		sql = sql + "delete xt_modul where  id = '"+tableName+"_pscp_Modul'" +lineBreak;
		sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
		"values ('"+tableName+"_pscp_Modul','"+td.displayName+"批量删除','/emadmin/jsp/common/batch_bill.jsp','"+tableName+"_psc','4','35','"+tableName+"')" +lineBreak;
		
		//模块权限设置
		sql = sql + "delete xt_qxz_qx where id = '"+tableName+"_pscp_admin' and qxz_id='admin' " +lineBreak;
		sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_pscp_admin','admin','"+tableName+"_pscp_Modul','4')" +lineBreak;
		
		//菜单设置
		sql = sql + "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
		sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('"+modul_id+"','"+"批量删除'" +
				",'"+tableName+"_pscp_Modul')" +lineBreak;
		return sql;
	}
	
	/**
	 * 自动创建批量模块
	 * @throws Exception
	 */
	public static void createBatchModules() throws Exception {
		// One counter is shared by all four loops, and each for statement resets it to 0.
		int i = 0;
		//批量审核
		String sql = "select * from view_need_creat_batch_shpi_tables";
		String[] ss = DbQuery.query(sql);
		// A null result from DbQuery.query is treated like an empty one: the loop body never runs.
		for (i = 0; ss != null && i < ss.length; i++) {
			String tableName = ss[i];
			String parent_modul_id = UserQxRefresher.getModulIdByTable(tableName);
			if (StringUtil.isEmpty(parent_modul_id)) {
				// Throwing here ends the whole method. Remaining tables and sections are skipped
				// and caches are not cleared, while scripts already run for earlier tables stay
				// applied.
				throw new Exception("主功能模块还没有创建，不能创建批量功能！");
			}
			// The menu id is the parent module id with a fixed suffix per operation. For parent
			// "0102", audit gets "0102160130"; bookkeeping, 核准 and close use 160140, 160150 and
			// 160160.
			String modul_id = parent_modul_id+"160130";
			String batchSql = batchAuditSql(tableName, modul_id);
			// The script is cut back into single statements on lineBreak and executed as one batch
			// per table.
			DbExecutor.executeBatch(StringUtil.split(batchSql, lineBreak));
		}

		//批量记帐
		sql = "select * from view_need_creat_batch_jizhang_tables";
		ss = DbQuery.query(sql);
		for (i = 0; ss != null && i < ss.length; i++) {
			String tableName = ss[i];
			String parent_modul_id = UserQxRefresher.getModulIdByTable(tableName);
			if (StringUtil.isEmpty(parent_modul_id)) {
				throw new Exception("主功能模块还没有创建，不能创建批量功能！");
			}
			String modul_id = parent_modul_id+"160140";
			// batchBookkeepingSql throws when the approval or close flag is missing, which aborts
			// the method the same way a missing parent module does.
			String batchSql = batchBookkeepingSql(tableName,modul_id);
			DbExecutor.executeBatch(StringUtil.split(batchSql, lineBreak));
		}
		
		//批量核准
		sql = "select * from view_need_creat_batch_hezhun_tables";
		ss = DbQuery.query(sql);
		for (i = 0; ss != null && i < ss.length; i++) {
			String tableName = ss[i];
			String parent_modul_id = UserQxRefresher.getModulIdByTable(tableName);
			if (StringUtil.isEmpty(parent_modul_id)) {
				throw new Exception("主功能模块还没有创建，不能创建批量功能！");
			}
			String modul_id = parent_modul_id+"160150";
			String batchSql = "";

			// 批量核准设置
			TableDefine td = TableDefCache.getTableDefine(tableName);
			// The 核准 script is built inline with no flag check. Its filter keeps approved rows
			// with hzzt='0' and adds gbzt='0' when closingFlag is "1". The bill is stored with
			// type '2', and the template sets hzzt and hzr but no date.
			String list_filter = "shzt=''1'' and hzzt=''0'' ";
			//添加关闭判断
			if(td.closingFlag.equalsIgnoreCase("1")){
				list_filter += " and gbzt=''0'' ";
			}
			batchSql += "delete xt_batch_bill where id = '"+tableName+"_phz'" +lineBreak;
			batchSql += "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values " +
			"('"+tableName+"_phz','"+tableName+"批量核准','"+tableName+"_List','"+td.displayName+"批量核准'," +
			"' update [table_name] set hzzt=  ''1'' ,hzr=''[userid]''  ',' "+list_filter+"  ','"+tableName+"','2') " +lineBreak;
			
			//定义模块
			batchSql += "delete xt_modul where  id = '"+tableName+"_phzp_Modul'" +lineBreak;
			// Here modul_type is the text 'phz', not one of the numeric codes used by the other
			// builders.
			batchSql += "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
			"values ('"+tableName+"_phzp_Modul','"+td.displayName+"批量核准','/emadmin/jsp/common/batch_bill.jsp','"+tableName+"_phz','4','phz','"+tableName+"')" +lineBreak;
			
			//模块权限设置
			batchSql += "delete xt_qxz_qx where id = '"+tableName+"_phzp_admin' and qxz_id='admin' " +lineBreak;
			batchSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_phzp_admin','admin','"+tableName+"_phzp_Modul','4')" +lineBreak;
			
			//菜单设置
			if (!UserQxRefresher.hasMenu(tableName+"_phzp_Modul")) 
			{
				batchSql += "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
				batchSql += "insert into xt_menu_tree (id,name,modul_id) values('"+modul_id+"','"+"批量核准'" +",'"+tableName+"_phzp_Modul')" +lineBreak;
			}
			// Like bookkeeping, menu rows were added only when no menu existed for
			// tableName_phzp_Modul.
			DbExecutor.executeBatch(StringUtil.split(batchSql, lineBreak));
		}
		
		//批量关闭
		sql = "select * from view_need_creat_batch_GuanBi_tables";
		ss = DbQuery.query(sql);
		for (i = 0; ss != null && i < ss.length; i++) {
			String tableName = ss[i];
			String parent_modul_id = UserQxRefresher.getModulIdByTable(tableName);
			if (StringUtil.isEmpty(parent_modul_id)) {
				throw new Exception("主功能模块还没有创建，不能创建批量功能！");
			}
			String modul_id = parent_modul_id+"160160";
			String batchSql = "";

			// 批量关闭设置
			TableDefine td = TableDefCache.getTableDefine(tableName);
			batchSql += "delete xt_batch_bill where id = '"+tableName+"_pgb'" +lineBreak;
			batchSql += "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values " +
			"('"+tableName+"_pgb','"+tableName+"批量关闭','"+tableName+"_List','"+td.displayName+"批量关闭'," +
			"' update [table_name] set gbzt=  ''1'' ,gbr=''[userid]'' ','" +
			"   gbzt=''0''  ','"+tableName+"','3') " +lineBreak;
			
			//定义模块
			batchSql += "delete xt_modul where  id = '"+tableName+"_pgbp_Modul'" +lineBreak;
			// As with 核准, modul_type is the text 'pgb', and display_bill_id points to the
			// tableName_pgb bill.
			batchSql += "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)" +
			"values ('"+tableName+"_pgbp_Modul','"+td.displayName+"批量关闭','/emadmin/jsp/common/batch_bill.jsp'" +
			",'"+tableName+"_pgb','4','pgb','"+tableName+"')" +lineBreak;
			
			//模块权限设置
			batchSql += "delete xt_qxz_qx where id = '"+tableName+"_pgbp_admin' and qxz_id='admin' " +lineBreak;
			batchSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+tableName+"_pgbp_admin','admin','"+tableName+"_pgbp_Modul','4')" +lineBreak;
			
			//菜单设置
			if (!UserQxRefresher.hasMenu(tableName+"_pgbp_Modul")) 
			{
				batchSql += "delete xt_menu_tree where id = '"+modul_id+"' " +lineBreak;
				batchSql += "insert into xt_menu_tree (id,name,modul_id) values('"+modul_id+"','"+"批量关闭'" +",'"+tableName+"_pgbp_Modul')" +lineBreak;
			}
			// Each table's close script runs separately. The cache clear after the loop happens
			// only when all four sections finish without throwing.
			DbExecutor.executeBatch(StringUtil.split(batchSql, lineBreak));
		}
		
		//刷新缓存
		TableCacheRefresher.clearAllCaches();
	}

}
