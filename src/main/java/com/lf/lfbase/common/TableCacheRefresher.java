/*
 * Clears caches according to which table changed. onTableChanged lazily loads the tables used as
 * option sources, then compares the trimmed, lowercased name with them: names starting with xt_
 * clear everything through clearAllCaches, while option-source tables clear only CodeTable.
 * clearAllCaches also drops the option-source list so it is reloaded on the next call, then
 * preloads caches.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 缓存刷新协调器。
 * 根据修改的表名决定刷新哪些缓存。
 */
public final class TableCacheRefresher
{
    /** xt_option_source中作为选项数据源的表名列表 */
    private static ArrayList tableNameCache;

    /**
     * 表数据更新时刷新相关缓存。
     * @param tableName 发生数据变更的表名
     */
    public static synchronized void onTableChanged( String tableName )
    {
       	// A null or empty table name changes nothing.
       	if ( StringUtil.isEmpty( tableName )) return ;


        // 懒加载作为选项数据源的表名
		if ( tableNameCache == null ||  tableNameCache.size() == 0 )
		{
			// The list is rebuilt whenever it is null or empty; names are lowercased so they can
			// be compared with the lowercased operateTable.
			tableNameCache = new ArrayList();
			String sql = " select distinct table_name from xt_option_source " ;
			String results[] = DbQuery.query( sql );
			for ( int i=0; i < results.length; i++ )
			{
				String table_name = results[i].toLowerCase();
				tableNameCache.add( table_name );
			}
		}

        // Surrounding spaces and letter case do not affect which caches are cleared.
        String operateTable = tableName.trim().toLowerCase();

        // 清除所有缓存
        if ( operateTable.indexOf( "xt_" ) == 0 )
        {
        	// indexOf == 0 means the name begins with xt_, so any such table clears every cache.
        	clearAllCaches();
        }
        // 表结构定义信息发生变化
        else if ( operateTable.equalsIgnoreCase("xt_tables") ||
                   operateTable.equalsIgnoreCase("xt_tables_define") )
        {
            TableDefCache.clearCache();
        }
        // 刷新下拉选项
        else if ( tableNameCache.contains( operateTable ) )
        {
            CodeTable.clear();
        }
    }

    /**
     * 清空所有缓存。
     * 调用所有子系统的清空方法，最后预加载缓存数据。
     */
    public static synchronized void clearAllCaches()
    {
    	// Setting the list to null makes the next onTableChanged reload the option-source tables.
    	tableNameCache = null;
    	FormCache.clearForms() ;
        BringItems.clear();
        CopyCache.clearCaches() ;

        DictCache.clear() ;
        BillModuleFactory.clear();
        BillDefineCache.clear() ;
        ModulCacheRefresher.clear();
        CodeTable.clear() ;
        TableDefCache.clearCache();
        TableRelationCache.resetCache() ;
        ItemCache.clearCache() ;
        MenuCache.clear();
        UserQxRefresher.clear();
        AccessChecker.clear() ;
        ReportCache.clear() ;
        BillRelateCache.clear() ;
        OtherRelationCache.clearRelations();
        ToolbarCache.clear() ;
        ConfigReader.clear();
        ColumnCache.clear();
        FilterCache.clear();
        ViewCache.clear();
        ExtraSqlBuilder.clear();
        TreeRelateCache.clear() ;
        NameRegistry.clearCache() ;
        PrintCache.clear() ;
        SearchCache.clear();
        ExportCache.clear() ;
        SettingCache.clear() ;
        ModulCache.clear() ;
        ListCache.clear() ;
        UserQxRefresher.clear() ;
        PageCache.clear() ;
        // A preload failure is only printed; the caches stay cleared and the method returns
        // normally.
        try{
	        /*提前加载缓存*/
	        CacheLoader.preload();
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * 删除指定模块前缀对应列表的用户筛选、排序、选列设置及相关统计的用户设置
     */
    public static void deleteListFilters( String billModulId )
    {
		ArrayList sql_array = new ArrayList();
		// The escaped module id is used as a LIKE prefix, so user settings of every list whose id
		// starts with it are removed.
		String modulIdValue = StringUtil.escapeSql( billModulId );
		sql_array.add( "delete from xt_list_user_filter_value where list_id like  '" + modulIdValue + "%'" ) ;
		sql_array.add( "delete from xt_list_user_order_item where list_id like  '" + modulIdValue + "%'" ) ;
		sql_array.add( "delete from xt_list_user_select_item where list_id like  '" + modulIdValue + "%'" ) ;
		// Counts are found by substring, with % on both sides, in the list's table_names.
		String countSql = "select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names like '%" + modulIdValue + "%'";
	    String countIds[] = DbQuery.query( countSql ) ;
	    // The '' seed keeps the IN list valid when no count matches.
	    String blIds = "''";
	    for( int i=0; countIds != null && i<countIds.length; i++)
	    {
	        blIds = blIds + ",'" + StringUtil.escapeSql( countIds[i] ) + "'";
	    }
	    sql_array.add( "delete xt_count_user where count_id in ("+blIds+")");
	    String sql[] = new String[sql_array.size()];
	    sql_array.toArray( sql ) ;
	    // All four deletes go to the database in one executeBatch call.
	    DbExecutor.executeBatch( sql ) ;
    }
}
