/*
 * Holds process-wide settings as public static mutable fields that other code reads and overwrites
 * directly, with no synchronization. loadPreferences is the only method. It reads name/value rows
 * from the xt_preference table, and defaultPassword is the only field it changes. Every other
 * field keeps its initializer unless it is assigned elsewhere. runState is shared with
 * EnetIpMonitor, which treats null as not yet loaded from the database.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

public final class AppConfig
{ //应用系统基本配置
  public static String codeWidth1="185";  //代码宽度
  public static String codeWidth2="130";  //代码宽度
  public static String codeWidth3="135";
  public static String codeWidth4="140";
  public static String codeWidth5="145";
  public static String codeWidth6="150";
  public static String codeWidth7="155";
  public static String codeWidth8="160";
  public static String codeWidth9="165";
  public static String codeWidth10="180";
  public static String codeWidth11="800"; //代码宽度
  public static String codeWidth12="190";  //代码宽度
  public static String codeWidth13="195";
  public static String codeWidth14="200";
  public static String codeWidth15="250";
  public static int defaultPageSize=40; //数据表格分页记录条数
  public static int maxPageSize=50; //数据表格查询最大分页大小
  public static String accessMode="1"; //数据库访问模式
  public static String[] preferenceArray=null; //系统默认配置
  public static String billTableName00="x_bill_td_00"; //凭证表格
  public static String billTableName01="x_bill_td_01"; //凭证表格
  public static String billTableName10="x_bill_td_10"; //凭证表格
  public static String billTableName11="x_bill_td_11"; //凭证表格
  public static String defaultFlag="1"; //序列标志
  public static int retryLimit=3; //重试最多3次
  public static int maxSearchKeys=2;  //查询关键字最多2个
  public static String statusFlagA="0"; //新建
  public static String statusFlagB="0"; //核准
  public static String statusFlagC="0"; //复核
  public static String systemColumnList="lrbm,lrr,lrrq,lrsj,xgr,xgbm,xgrq,xgsj,shr,shrq,shzt,jzr,jzrq,jzzt,hzr,hzzt," +
        "gbr,gbzt,zdbz,enabled,autokeyword,jiezbz,zdzy,ywbm_mc,ywy_mc,ywbm_id,ywy_id,cz_id ,czlx,xt_is_red_status";
  public static String protectedTableList="xt_tables,xt_tables_define,kh_da";
  public static String excludedOptionList="xt_bill_no,xt_bm,xt_inneroption_code,xt_modul_type " +
       ",xt_option_code,xt_option_source,xt_qxz,xt_yh,xt_table_use_limit,xt_value_limit,xt_qxz";
  public static String unsafeCharacters="\"\r\n'\t>"; //不安全的字符
  public static String segmentSeparator="$";  //周期表达式
  public static String recordSeparator="$$$"; //记录行分隔符
  public static String fieldSeparator="~~~";   //Html字段分隔符
  public static String nullToken="nn,,nn";    //Html空字符串
  public static String dateSpecialGroupMarker="$datespecialgroup$"; //时间日期特殊查询条件标记
  public static int dateOptionCount=5;    //时间日期特殊分组个数
  public static String dateOptionKey="dateopt"; //时间日期特殊分组参数约定前缀
  public static String adminPath="/emadmin/"; //应用后台网址
  public static String defaultPassword="111111"; //用户默认密码
  public static String webRoot=null; //应用根目录
  public static String currentRole=null; //当前登录用户角色
  /**
   * Stays null until EnetIpMonitor.loadConfigFromDb copies the stored status in. "1" means the
   * registration worker should run, and EnetIpMonitor.stop resets it to null.
   */
  public static String runState=null; //E网精灵运行状态
  public static boolean initialized=false;

  public static void loadPreferences()
  { String sql;
    String[] pairs;
    sql="select name,value from xt_preference ";
    // The result is read as a flat array that alternates name and value, so element k is a name
    // and k+1 is its value.
    pairs=DbQuery.query(sql);
    if (pairs==null) return;
    String name,value; int k;
    k=0;
    while (k<pairs.length)
    { if (StringUtil.isEmpty(pairs[k]) || StringUtil.isEmpty(pairs[k+1])) { k+=2; continue; }
      name=pairs[k].trim(); value=pairs[k+1].trim();
      // Only this preference is applied, and its name is matched ignoring case. Other names are
      // ignored, and a later duplicate row overwrites an earlier one.
      if (name.equalsIgnoreCase("用户默认密码")) //默认密码
         AppConfig.defaultPassword=value;
      k+=2;
    } /*while*/
  } /*loadPreferences()*/
}
