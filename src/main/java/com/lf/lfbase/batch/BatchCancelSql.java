/*
 * Builds, without executing anything, a text SQL script that registers batch "cancel audit" or
 * batch "cancel bookkeeping" for one business table. Each method reads the table's definition from
 * TableDefCache and derives a list filter from its flags. It then writes rows for xt_batch_bill,
 * xt_modul and the admin permission in xt_qxz_qx, plus an optional xt_menu_tree entry. Every row
 * is written as a delete by id followed by an insert, so rerunning the script replaces rows
 * instead of duplicating them. The ids are built from the table name with fixed suffixes, and that
 * is how the rows point at each other: table_qxps is the module's display_bill_id, and
 * table_qxpsp_Modul is referenced by the permission and menu rows.
 */
package com.lf.lfbase.batch;

import com.lf.lfbase.common.TableDefCache;
import com.lf.lfbase.common.TableDefine;

public final class BatchCancelSql
{
   /**
    * Appended after each statement so that every statement in the returned script sits on its own
    * CRLF-terminated line.
    */
   private static String lineSeparator ="\r\n";
   /**
    * 创建批量取消审核脚本。
    * @param tableName-原始表名
    * @param menuId-菜单编号
    * @return String-sql语句
    * @throws Exception-任何错误
    */
   public static String buildCancelAuditSql(String tableName,String menuId)throws Exception {
      String memo="";
      TableDefine  tableDefine=TableDefCache.getTableDefine(tableName);
      // The table must have approvalFlag "1" (case-insensitive); otherwise no script is produced
      // at all.
      if(!(tableDefine.approvalFlag.equalsIgnoreCase("1")))
      {throw new Exception("没有设置审核标志，不能进行批量取消审核");}

      // Quotes are doubled because the filter ends up inside a quoted literal of the insert below,
      // so the stored filter reads tableName.shzt='1'. Only already-audited rows are listed.
      String list_filter = " "+tableDefine.tableName+".shzt=''1'' ";
      // With closingFlag "1" the filter becomes, for example, " t.shzt=''1''  and gbzt=''0'' ",
      // which stores as t.shzt='1' and gbzt='0' and excludes closed rows.
      if(tableDefine.closingFlag.equalsIgnoreCase("1"))
      {list_filter += " and gbzt=''0'' ";}
      if(tableDefine.enabledControl.equalsIgnoreCase("1"))
      {list_filter += " and "+tableDefine.tableName+".enabled=''1'' ";}

      String sql=  "delete xt_batch_bill where id = '"+tableName+"_qxps'";
      memo+=sql+lineSeparator;
      // The stored batch_sql_template is "update [table_name] set shzt = '0' ,shr='' ,shrq='' "
      // with [table_name] left as a placeholder. The type is '0'. This string already ends with
      // lineSeparator, so the next line appends it without adding another.
      sql = "insert  xt_batch_bill"+
            " (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type)"+
            " values"+
            " ('"+tableName+"_qxps','"
            
            +tableName+"批量取消审核','"+tableName+"_List"  +"','"
            
            +tableDefine.displayName+"批量取消审核'"+",'update [table_name] set shzt = ''0'' "
            +",shr='''' ,shrq='''' "
            +"',' "
            
            +list_filter   
            
           +" ','"+tableName+"','0') "
            +lineSeparator;
      memo+=sql;
      sql ="delete xt_modul where  id = '" 
            + tableName
            + "_qxpsp_Modul'";
      memo+=sql+lineSeparator;
      // The module opens batch_bill.jsp and shows batch bill table_qxps, with display_bill_type 4
      // and modul_type 38.
      sql=
            "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)"
            + "values "
            +"('"
            + tableName
            + "_qxpsp_Modul','"
            + tableDefine.displayName
            + "批量取消审核"
            + "','"
            + "/emadmin/jsp/common/batch_bill.jsp','"
            + tableName
            + "_qxps"
            + "','"
            + "4"
            + "','"
            + "38"
            + "','"
            + tableName
            + 
            "')";
      memo+=sql+lineSeparator;
      sql  ="delete xt_qxz_qx where id = '"+tableName+"_qxpsp_admin"
         +"' and qxz_id='admin' ";
      memo+=sql+lineSeparator;
      // Grants the admin permission group data_qx '4' on the new module.
      sql="insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
         +"values('"+tableName+"_qxpsp_admin','admin','"+tableName+
         "_qxpsp_Modul'"+
         ","+"'4')";
   memo+=sql+lineSeparator;
   
   // The menu id is supplied by the caller and replaces any existing menu node with that id.
   sql  = "delete xt_menu_tree where id = '"+menuId+"' ";
   memo+=sql+lineSeparator;
   sql=   "insert into xt_menu_tree (id,name,modul_id) values('" +
         menuId+"','" +
         "批量取消审核','" +tableName+"_qxpsp_Modul')";
   memo+=sql+lineSeparator;
   
   // Removes any list-to-module link row with this composed id; the script writes no new row for
   // it.
   sql="delete xt_bill_modul_define where id = '"+tableName+
         "_list_"+tableName+"_qxpsp_Modul"+"'";
   memo+=sql+lineSeparator;
      return memo;
   }
   
  
   
   /**
    * 创建批量取消记账脚本。
    * @param tableName-原始表名
    * @param menuId-菜单编号
    * @param hasMenu-是否已有菜单，false-没有，需要创建菜单，true-已有，不需要
    * @return String-sql语句
    */
   public static String buildCancelBookkeepingSql(String tableName,String menuId,boolean hasMenu) {
      String memo="";
      TableDefine  tableDefine=TableDefCache.getTableDefine(tableName);
      // No approvalFlag check is made here. The filter lists rows that are both audited and
      // booked, and enabledControl is not consulted.
      String list_filter = " shzt=''1'' and jzzt=''1'' ";
      if(tableDefine.closingFlag.equalsIgnoreCase("1"))
      {list_filter += " and gbzt=''0'' ";}

      String sql=  "delete xt_batch_bill where id = '"+tableName+"_pqxjz'";
      memo+=sql+lineSeparator;
      // Same layout as the audit batch bill, but the template resets jzzt, jzr and jzrq and the
      // type is '1'.
      sql = "insert  xt_batch_bill"+
            " (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type)"+
            " values"+
            " ('"+tableName+"_pqxjz','"
            +tableName+"批量取消记账','"+tableName+"_List"  +"','"
            +tableDefine.displayName+"批量取消记账'"
            +",' update [table_name] set jzzt=  ''0'' "
            +",jzr='''' ,jzrq='''' "
            +"',' "
            +list_filter   
           +"  ','"+tableName+"','1') "
            +lineSeparator;
     memo+=sql;
     // 增加批量取消记账模块
      sql ="delete xt_modul where  id = '" 
            + tableName
            + "_pqxjzp_Modul'";
      memo+=sql+lineSeparator;
      // Here modul_type is the literal "pqxjz" rather than a number.
      sql=
            "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)"
            + "values "
            +"('"
            + tableName
            + "_pqxjzp_Modul','"
            + tableDefine.displayName
            + "批量取消记账"
            + "','"
            + "/emadmin/jsp/common/batch_bill.jsp','"
            + tableName
            + "_pqxjz"
            + "','"
            + "4"
            + "','"
            + "pqxjz"
            + "','"
            + tableName
            + 
            "')";
      memo+=sql+lineSeparator;
      sql  ="delete xt_qxz_qx where id = '"+tableName+"_pqxjzp_admin"
         +"' and qxz_id='admin' ";
      memo+=sql+lineSeparator;
      sql="insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
         +"values('"+tableName+"_pqxjzp_admin','admin','"+tableName+
         "_pqxjzp_Modul"+
         "','"+"4')";
      memo+=sql+lineSeparator;
      
      // When the caller says a menu already exists, both menu statements are skipped and menuId is
      // unused.
      if(!hasMenu)
      {
      sql  = "delete xt_menu_tree where id = '"+menuId+"' ";
      memo+=sql+lineSeparator;
      sql=   "insert into xt_menu_tree (id,name,modul_id) values('" +
            menuId+"','" +
            "批量取消记账','" +tableName+"_pqxjzp_Modul')";
      memo+=sql+lineSeparator;
      }
      return memo;
   }
  
}
