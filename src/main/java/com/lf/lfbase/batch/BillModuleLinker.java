/*
 * Drives a two-step admin flow that attaches a custom module to existing list and form definitions
 * of a table. buildAttachForm looks up the list and form ids tied to the table named by the "id"
 * parameter, then renders HTML inputs with a multi-select built by buildOptionSelect.
 * registerModule reads the submitted modul_ename, modul_cname, link_addr and bills. It builds
 * delete and insert statements for the module directory, the module, the admin permission and one
 * link row per selected form, then hands them to BillForm. The rendered input names and the
 * parameter names read back must stay identical for the two steps to connect.
 */
package com.lf.lfbase.batch;

import com.lf.lfbase.db.BillForm;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import javax.servlet.http.HttpServletRequest;

public final class BillModuleLinker
{

  
   
   /**
    *构造界面元素
    * 
    * @param tables-可挂接的表单编号
    * @return String-表单多选框的html
    */
   private static String buildOptionSelect(String[] tables) {
      // Renders a five-row multi-select named "bills", which registerModule reads back with
      // getParameterValues. It carries the same reg/regName attribute style as the text inputs.
      String html ="";
      html += "<select name=\"bills\"";
      html +=" regName =\"挂接到的表单\""; 
      html += "  reg = \"" + "" + "_rs_" + "\"";
      html += " class=\"" + "select_required" + "\"";
      html += " size=5 multiple>";
      // A null or empty array yields an empty select. Option values are passed through
      // StringUtil.escapeValue, while the visible text is written unchanged.
      for (int i = 0; tables != null && tables.length> 0 && i < tables.length; i++) {
         html += "      <option value=\"" + StringUtil.escapeValue(tables[i]) + "\"";
         html += ">" + tables[i] + "</option>";
      }
      html = html + "</select>" + "<span style=\"color:red;\">&nbsp;*</span>";
      return html;
   }
   
   /**
    * 模块挂接到表单界面。
    * 
    * @param request-页面请求参数
    * @return String-生成的html界面
    * @throws Exception-没有相关的业务表或可挂接的表单
    */
   public static String buildAttachForm(HttpServletRequest request) throws Exception {
      String tableName = request.getParameter("id");
      if (StringUtil.isEmpty(tableName)) {
         throw new Exception("没有相关的业务表！");
      }
      // 单引号转义，防止sql注入
      String safeTableName = tableName.replace("'", "''");
      // Finds list ids whose table_names is exactly the table or begins with it followed by a
      // comma, plus type-3 bills with an area of type 0 on the table. For table "sales",
      // "sales,items" matches, but "items,sales" does not.
      String sql = "select id from xt_list where table_names='" + safeTableName + "' "
            + " or table_names  like '" + safeTableName + ",%' union "
            + " select a.id from xt_bills a, xt_bill_area b "
            + " where a.id =b.bill_id and a.bill_type='3' "
            + " and area_type ='0' and table_name = '" + safeTableName + "' ";
      String tables[] = DbQuery.query(sql);
      // A result whose first entry is empty counts as no result.
      if (tables == null || tables.length<=0 || StringUtil.isEmpty(tables[0])) {
         throw new Exception("不存在需要挂接到的业务表！");
      }
      String html = "";
      // An outer bordered table wraps a title row and an inner table of input rows; the display
      // style is set to '' so the table is shown.
      html += "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
      html += "'';";
      html += "\">";
      html += "\r\n";
      html += "              <tr>";
      html += "\r\n";
      html += "\t\t\t\t<td colspan=3    class='list_search_title_td'>";
      html += "\r\n";
      html += "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;表单模块挂接";
      html += "\r\n";
      html += "                  </div>";
      html += "\r\n";
      html += "\t\t\t\t</td>";
      html += "\r\n";
      html += "              </tr>";
      html += "\r\n";
      html += "        <tr>";
      html += "\r\n";
      html += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">";
      html += "\r\n";
      html += "        <tr bgcolor=\"";
      html += "#FFCCCC";
      html += "\">";
      html += "\r\n";
      html += "          <td   class='list_search_title_td'  align=\"center\" >模块英文名称： ";
      html += "\r\n";
      // Each text input starts empty and is marked required with a red asterisk.
      html += "<input name=\"modul_ename\"  size=40  type=\"text\"  value=\"";
      html += "";
      html += "\"  regName =\"模块英文名称\"  reg = \"" + "_r_" + "\"  class=\"input_required\"> <span style=\"color:red;\">&nbsp;*</span></td>";
      html += "\r\n";
      html += "        </tr>";
      html += "\r\n";
      html += "        <tr bgcolor=\"";
      html += "#FFCCCC";
      html += "\">";
      html += "\r\n";
      html += "          <td   class='list_search_title_td'  align=\"center\" >模块中文名称： ";
      html += "\r\n";
      html += "<input name=\"modul_cname\"  size=40  type=\"text\"  value=\"";
      html += "";
      html += "\"  regName =\"模块中文名称\"  reg = \"" + "_r_" + "\"  class=\"input_required\"> <span style=\"color:red;\">&nbsp;*</span></td>";
      html += "\r\n";
      html += "        </tr>";
      html += "\r\n";
      html += "        <tr bgcolor=\"";
      html += "#FFCCCC";
      html += "\">";
      html += "\r\n";
      html += "          <td   class='list_search_title_td'  align=\"center\" >连接JSP页面(/emadmin/jsp/common/xxx.jsp)： ";
      html += "\r\n";
      html += "<input name=\"link_addr\"  size=40  type=\"text\"  value=\"";
      html += "";
      html += "\"  regName =\"连接JSP页面\"  reg = \"" + "_r_" + "\"  class=\"input_required\"> <span style=\"color:red;\">&nbsp;*</span></td>";
      html += "\r\n";
      html += "        </tr>";
      html += "\r\n";
      html += "        <tr bgcolor=\"";
      html += "#FFCCCC";
      html += "\">";
      html += "\r\n";
      html += "          <td   class='list_search_title_td'  align=\"center\" > 挂接的表单：";
      html += "\r\n";
      html += buildOptionSelect(tables);
      html += "\r\n";
      html += "</td>";
      html += "\r\n";
      html += "        </tr>";
      html += "\r\n";
      html += "          </table></td>";
      html += "\r\n";
      html += "        </tr>";
      html += "\r\n";
      html += "      </table>";
      html += "\r\n";
      // Passes the incoming modul_id request value through escaped in a hidden field.
      html += "<input name=\"modul_id\" value=\"";
      html += StringUtil.escapeValue(request.getParameter("modul_id"));
      html += "\" type=hidden readonly>";
      html += "\r\n";
      return html;
   }

   /**
    * 生成模块挂接的sql语句。
    * @param request-页面请求参数
    * @throws Exception-任何错误
    */
   public static void registerModule(HttpServletRequest request)throws Exception {
      String moduleName = request.getParameter("modul_ename");
      String moduleDisplayName = request.getParameter("modul_cname");
      String linkAddr = request.getParameter("link_addr");
      String[] formIds = request.getParameterValues("bills");
      // Any missing name, display name or link, or no selected form, stops the method before any
      // database query.
      if(StringUtil.isEmpty(moduleName) || StringUtil.isEmpty(moduleDisplayName)||
            StringUtil.isEmpty(linkAddr) || formIds == null || formIds.length <= 0  ){
       throw new Exception("录入的信息不全！");    
      }
      // Used as both name arguments to BillForm.create.
      String memo = "模块<" + moduleDisplayName+ ">挂接";
      // 单引号转义，防止sql注入
      String moduleNameSql = moduleName.replace("'", "''");
      String moduleDisplayNameSql = moduleDisplayName.replace("'", "''");
      String linkAddrSql = linkAddr.replace("'", "''");
      // Deletes collect in sqlTag and inserts in sqlContent. The final script is
      // sqlTag+sqlContent, so every delete runs before any insert.
      String sqlTag="";
      String sqlContent="";
      String nl = "\r\n";
      //目录如存在，不进行录入，不存在进行录入
      String sql ="select id from xt_modul_type where name = '"+moduleDisplayNameSql+"'";
      String[]r=DbQuery.query(sql);
      String minMlID="";//目录
      if(r != null&& r.length > 0) {minMlID=r[0];}
      else
      {   
         minMlID=StringUtil.newId();//目录编号
         sqlTag+= "delete xt_modul_type where id = '"+minMlID+"'"+nl;
         sqlContent += "insert into xt_modul_type ( id,name,sfksq,sfkgcd,code_order) "
            + "values( '" +minMlID
            + "','" + moduleDisplayNameSql
            + "','1','1','9999')" + nl;
      }
      // 删除xt_modul
      sqlTag += "delete xt_modul where id = '" + moduleNameSql + "_Mod'" + nl;
      // The module id is the English name plus "_Mod", and modul_type holds the directory id
      // chosen above.
      sqlContent +=  "insert into xt_modul"
              + " ( id,modul_name,script_function,link_addr,pk_index, filter,display_bill_id,"
              + "display_bill_type,modul_type ,next_modul_id)"
            + " values ( '" +   moduleNameSql + "_Mod'"
            + ",'" + moduleDisplayNameSql
            + "','',"
            + " '" + linkAddrSql
            + "','0','','','0','" + minMlID + "','') "
            + nl;
      // 增加权限
      sqlTag += "delete xt_qxz_qx where id = '"
         + moduleNameSql
         + "_Mod_admin' and qxz_id='admin' "
         + nl;
      // The admin group gets data_qx '4' on the module, matching the other generators.
      sqlContent += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
         + "values('"
         + moduleNameSql
         + "_Mod_admin','admin','"
         + moduleNameSql
         + "_Mod','4')"
         + nl;// admin 默认全部权限

      for (int i = 0; i < formIds.length; i++) {
         String type = "";
         // A form id containing "list" in any case gets type 1, so "sales_List" gives 1 and
         // "sales_add" gives 0.
         if (formIds[i].toLowerCase().indexOf("list") >= 0) {
            type = "1";
         } else {
            type = "0";
         }

         String formIdSql = formIds[i].replace("'", "''");
         // Link ids take the form XTBMD_<module>_<form>, for example XTBMD_report_sales_List.
         String id = "XTBMD_" + moduleNameSql + "_" + formIdSql;
         sqlTag += "delete from xt_bill_modul_define where id = '"
               + id + "'" + nl;
         sqlContent += "insert into xt_bill_modul_define "
            + " (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
            + "values "
            + " ('"
            + id
            + "','"
            + formIdSql
            + "',"
            + "'"
            + type
            + "','"
            + moduleNameSql
            + "_Mod"
            + "','"
            + moduleDisplayNameSql
            + "','"
            + "0"
            + "','"
            + "0"
            + "','"
            + "0"
            + "')" + nl;
      }
      // The delete statements are passed on their own as well as inside the full script, and the
      // returned text is then submitted.
      String billSql=BillForm.create(memo, memo, sqlTag,sqlTag+sqlContent);
      BillForm.submit(billSql);
   }

  
}
