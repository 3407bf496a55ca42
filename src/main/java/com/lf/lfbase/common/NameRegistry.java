/*
 * Maps ids from xt_sys_name_reg to their title strings through a static cache. getNameTitle
 * reloads the table on every call unless AppConfig.defaultFlag is "1", in which case it loads only
 * while the cache is empty; clearCache empties the cache so the next lookup reloads it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;

/**
 * 名称注册表访问器。
 * 从xt_sys_name_reg表加载ID与名称标题的映射并缓存，
 * 用于系统中将ID转换为可读名称。
 */
public final class NameRegistry
{
	
	/** 名称注册缓存：key=名称ID, value=NameReg对象 */
	private static ObjectCache nameRegCache = new ObjectCache();
    /**
     * 清空名称注册缓存。
     */
    public static void clearCache()
    {
    	nameRegCache.clear();
    }

    /**
     * 加载所有名称注册数据到缓存。
     */
    private static void loadNameRegs()
    {
		String sql = " select id,name_title from xt_sys_name_reg ";
		String[] nameRegs = DbQuery.query( sql );
    	// The result is flat id/title pairs, with entry i at indexes 2i and 2i+1.
    	for( int i=0; i<(nameRegs.length)/2; i++ )
    	{
    		NameReg nameReg = new NameReg(nameRegs[i*2], nameRegs[i*2+1]);
    		nameRegCache.put( nameRegs[i*2], nameReg );
    	}
    }
    /**
     * 返回指定ID的名称标题。
     * 未启用缓存时每次调用都重新加载。
     * @param entity_id 名称ID
     * @return 名称标题，不存在返回空字符串
     */
    public static synchronized String getNameTitle( String entity_id )
    {
        if( ! AppConfig.defaultFlag.equalsIgnoreCase("1") )
		{
            loadNameRegs();
		}
        else if( nameRegCache.isEmpty() )
        { 
        	loadNameRegs();
        }
        
        // An id that is not registered gives an empty string, never null.
        NameReg nameReg = (NameReg)nameRegCache.get( entity_id );
        
        if( nameReg != null )
           return   nameReg.title;
        else
           return   "";
    }
}
