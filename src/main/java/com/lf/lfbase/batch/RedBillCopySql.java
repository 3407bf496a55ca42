/*
 * Registers a "red" (reversing) copy of a bill, where the source and target are the same table. It
 * validates the table definitions and the "-1*" marker rule, then looks up the list, add bill and
 * detail bill ids. It throws before touching BillForm if any of them is missing. It builds delete
 * and insert statements for the xt_bill_copy definition, a module opening bill_red_add.jsp, that
 * module's link to the detail bill, and an admin permission. The statements collect in two static
 * fields that are reset at the start of each call and passed to BillForm.prepare, create and
 * finish, in that order.
 */
package com.lf.lfbase.batch;

import com.lf.lfbase.common.TableDefCache;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.db.BillForm;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 生成红字单据拷贝的表单拷贝定义、模块、模块挂接以及权限的sql脚本。
 */

public final class RedBillCopySql
{
   
   /**
    * Accumulates the delete statements of the current call; it is cleared at the start of
    * createRedBillCopy.
    */
   private static String deleteSql = "";

   /**
    * Accumulates the matching insert statements, in the same order as deleteSql.
    */
   private static String insertSql = "";

   private static String lineSeparator = "\r\n";

   /**
    * 创建红字单据拷贝的数据定义脚本，拷贝的源表和目标表为同一张表。
    * 要求：是否红字标志的检查字段写在主表或子表拷贝列的第一个位置，形如-1*sl
    * @param sourceTable-源表表名
    * @param sourceCopyField -主表拷贝列
    * @param targetCopyField -主表拷贝到的列
    * @param sourceSubTable -需要拷贝的子表表名
    * @param sourceSubFields -子表拷贝列
    * @param targetSubFields -子表拷贝到的列
    * @param productModul-挂接的模块显示名称
    * @throws Exception  任何错误
    */
   public static void createRedBillCopy(String sourceTable, String sourceCopyField, String targetCopyField,
         String sourceSubTable, String sourceSubFields, String targetSubFields, String productModul) throws Exception {
      
      // Target and source are the same table, so both definitions come from the same name.
      String targetTable = sourceTable;
      String targetSubTable = sourceSubTable;
      deleteSql = "";
      insertSql = "";
      TableDefine proTableDefine = TableDefCache.getTableDefine(sourceTable);
      TableDefine billTableDefine = TableDefCache.getTableDefine(targetTable);
      if(proTableDefine == null || billTableDefine == null){throw new Exception(proTableDefine+"表不存在");}
     
      // The sub table is optional; it is checked only when one is given.
      if(!StringUtil.isEmpty(sourceSubTable)&& TableDefCache.getTableDefine(sourceSubTable)==null)
      {throw new Exception("子表名称:<"+sourceSubTable+">不正确！");}
      
      
      // Passes when the trimmed main copy fields start with "-1*", or when non-empty sub fields
      // do. "-1*sl,je" passes, but "sl,-1*je" with empty sub fields throws.
      if( sourceCopyField.trim().indexOf("-1*") != 0&&
            (StringUtil.isEmpty(sourceSubFields)||sourceSubFields.trim().indexOf("-1*") != 0))
      {throw new Exception(sourceTable+"回冲创建错误：需要把进行是否红字标志的检查字段，写在主表或子表复制的第一个字段，其特殊标志为<-1*>，例如 -1*sl");}
      
      String billCopyId = "xt_bc_ch_" + sourceTable; // 单据拷贝
      deleteSql += "delete xt_bill_copy where id = '" + billCopyId + "'"
            + lineSeparator;
      // The source list must exist under id "<table>_list"; its id becomes source_list_id.
      String sqlQuery = "select id from xt_list where id ='"
         + sourceTable + "_list'";
      String[] r = DbQuery.query(sqlQuery);
      if (r == null || r.length <= 0) {
         throw new Exception("单据的查询列表不存在");
      }
      String listId = r[0]; // 查询列表
      String billName = "红字"+proTableDefine.displayName;
      // The add bill is found by bill_name "<table>_add" and becomes target_bill_id; only the
      // first match is used.
      sqlQuery = "select id from xt_bills where bill_name = '"
         + targetTable + "_add'";
      r = DbQuery.query(sqlQuery);
      if (r == null || r.length <= 0) {
         throw new Exception("单据的新增模块不存在");
      }
      String addBillId = r[0]; // 新增模块
      // The copy fields and sub table names are written into the statement exactly as passed in.
      insertSql += "insert into xt_bill_copy (id,bill_name,source_list_id,source_table,target_table,source_cols,target_cols,"
            +"source_sub_table" +",target_sub_table"
            +",source_sub_cols" +",target_sub_cols"
            +",target_bill_id)"
            + "values"
            + "('"
            + billCopyId
            + "','"
            + billName
            + "','"
            + listId
            + "','"
            + sourceTable
            + "','"
            + targetTable
            + "','"
            + sourceCopyField
            + "','"
            + targetCopyField
            + "','"
            + sourceSubTable
            + "','"
            + targetSubTable
            + "','"
            + sourceSubFields
            + "','"
            + targetSubFields
            + "','"
            + addBillId
            + "')"
            + lineSeparator;
      
      // Used as the module's modul_type value.
      String push = "27";
      String moduleId = "bcm_" + sourceTable; // 模块编号
      // After the copy, the module points on to the table's list module, "<table>_listModul".
      String nextModuleId = targetTable + "_listModul";
      deleteSql += "delete xt_modul where id = '" + moduleId + "'"
            + lineSeparator;
      insertSql += "insert into xt_modul (id,modul_name,pages,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtbz,table_name)"
            + "values"
            + "('"
            + moduleId
            + "','"
            + billName
            + "','"
            + ""
            + "','"
            + ""
            + "','"
            + "/emadmin/jsp/common/bill_red_add.jsp"
            + "','"
            + "0"
            + "','"
            + ""
            + "','"
            + billCopyId
            + "','"
            + "3"
            + "','"
            + push
            + "','"
            + nextModuleId
            + "','"
            + "0"
            + "','"
            + sourceTable + "')" + lineSeparator;

      // The module is attached to the bill named "<table>_detail" with is_depand and is_father
      // both set to '1', and productModul is shown as its link text.
      String modulDefineId = "xt_bmd_bcm_" + sourceTable;
      sqlQuery = "select id from xt_bills where bill_name = '"
         + targetTable + "_detail'";
      r = DbQuery.query(sqlQuery);
      if (r == null || r.length <= 0) {
         throw new Exception("单据的详情模块不存在");
      }
      String detailBillId = r[0];
      deleteSql += "delete xt_bill_modul_define where id = '"
            + modulDefineId + "'" + lineSeparator;
      insertSql += "insert into xt_bill_modul_define"
            + " (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father)"
            + "values"
            + "('"
            + modulDefineId
            + "','"
            + detailBillId
            + "','"
            + "0"
            + "','"
            + moduleId
            + "','"
            + productModul
            + "','"
            + "0"
            + "','"
            + "0"
            + "','"
            + "0"
            + "','"
            + "1"
            + "','"
            + "1"
            + "')" + lineSeparator;

      String qxzqxId = "xt_qxzqx_bcm_" + sourceTable; // 权限编号
      deleteSql += "delete xt_qxz_qx where id = '" + qxzqxId
            + "' and qxz_id='admin' " + lineSeparator;
      // The admin group gets data_qx '4' and data_tdbmqxlx '1' on the new module.
      insertSql += "insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx) values('" + qxzqxId
            + "','admin','" + moduleId + "','4','','1')"
            + lineSeparator;

      // The form name "红字" plus the trimmed table name is used as the key for all three BillForm
      // calls.
      String billForm = "红字" + sourceTable.trim();
      BillForm.prepare(billForm);
      BillForm.create(billForm, billForm, deleteSql, insertSql);
      BillForm.finish(billForm);
   }

   
}
