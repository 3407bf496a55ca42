/*
 * Looks up a record for a scanned txm value and returns its formatted column values as one
 * delimited string. queryTxm takes the focus item of the first sub area of the user's form, fills
 * [name] placeholders in its column list from request parameters, and queries the item's popup
 * table for one row. Every request value placed into the SQL passes through quote or substitute.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import com.lf.lfbase.service.Api;

import java.net.URLDecoder;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public final class TxmQueryHelper {

   /**
    * Returns "$^#v1$^#v2$^#" for a match and "TXM NotFound!" when no row comes back.
    */
   public static String queryTxm(HttpServletRequest request) {
      String billName = BillDefineCache.getBillName(request);
      BillForm form = FormCache.getFormForUser(billName, request);
      FormItem item = form.subAreas[0].findFocusItem();
      PopupConfig popup = new PopupConfig();
      String txm = quote(request.getParameter("txm"));
      popup.loadPopup(item.popupConfig);
      // The column names are split off before any substitution and are used only to format the
      // returned values.
      StringTokenizer st = new StringTokenizer(item.columns.trim(), ",");
      String[] columns = new String[st.countTokens()];

      int i;
      for(i = 0; st.hasMoreElements(); ++i) {
         columns[i] = ((String)st.nextElement()).trim();
      }

      TableDefine tableDefine = TableDefCache.getTableDefine(popup.optionIdsTable);
      String param = "";
      // Dynamic filter substitution runs only when the column list contains both '[' and ']'; a
      // filter whose parameter is absent keeps its placeholder.
      if (item.columns.indexOf("[") >= 0 && item.columns.indexOf("]") >= 0) {
         for(i = 0; popup.dynamicFilters != null && i < popup.dynamicFilters.length; ++i) {
            param = popup.dynamicFilters[i].columnName;
            if (request.getParameter(param) != null) {
               String frontParam = quote(URLDecoder.decode(request.getParameter(param)));
               // item.columns is changed in place on this request's copy of the form
               // (FormCache.getFormForUser), so the cached form item keeps its placeholders.
               item.columns = substitute(item.columns, param, frontParam);
            }
         }

         item.columns = item.columns.replaceAll("\\|", ",");
      }

      String repItem;
      // rep_item lists further parameter names, separated by commas, whose decoded values replace
      // matching placeholders.
      if (!StringUtil.isEmpty(repItem = request.getParameter("rep_item"))) {
         String[] reps = repItem.split(",");

         for(int j = 0; j < reps.length; ++j) {
            param = quote(URLDecoder.decode(request.getParameter(reps[j])));
            item.columns = substitute(item.columns, reps[j], param);
         }
      }

      String query = "select top 1 " + item.columns + " from " + popup.optionIdsTable;
      // zc_kp tables match txm on zcbm or id, all others on chbm or ch_id.
      if (tableDefine.tableName.equalsIgnoreCase("zc_kp")) {
         query = query + " where (zcbm='" + txm + "' or id='" + txm + "') ";
      } else {
         query = query + " where (chbm='" + txm + "' or ch_id='" + txm + "') ";
      }

      String filter = "";
      // Only the first item filter is applied, and only when its parameter is non-empty.
      if (item.filters != null && !StringUtil.isEmpty(request.getParameter(item.filters[0].paramName))) {
         filter = " and " + item.filters[0].columnName + "='" + quote(request.getParameter(item.filters[0].paramName)) + "'";
      }
      query = query + filter;

      String[] rows = null;

      try {
         rows = DbQuery.query(query);
      } catch (Exception e) {
         // A failure mentioning ch_id is retried with id in its place; any other failure is
         // thrown on.
         if (e.getMessage() != null && e.getMessage().indexOf("ch_id") >= 0) {
            query = "select top 1 " + item.columns + " from " + popup.optionIdsTable;
            query = query + " where (chbm='" + txm + "' or id='" + txm + "') " + filter;
            rows = DbQuery.query(query);
         } else {
            throw e;
         }
      }

      if (rows != null && rows.length != 0) {
         String values = "";

         // The query returns one row as a flat array, so each value lines up with the column at
         // the same index: values A and 5 give "$^#A$^#5$^#" before formatting.
         for(int colIdx = 0; colIdx < rows.length; ++colIdx) {
            values = values + "$^#" + tableDefine.formatValue(columns[colIdx], rows[colIdx]);
         }

         values = values + "$^#";
         if (Api.getDebugStatus()) {
            System.out.println(values);
         }

         return values;
      } else {
         return "TXM NotFound!";
      }
   }

   // doubles single quotes so a value cannot leave its SQL string literal
   private static String quote(String value) {
      return value == null ? null : value.replace("'", "''");
   }

   // replaces each [name] outside SQL string literals with the value as a string literal
   private static String substitute(String text, String name, String value) {
      String token = "[" + name + "]";
      String literal = "'" + value + "'";
      StringBuilder sb = new StringBuilder();
      boolean inLiteral = false;
      int i = 0;
      // Each single quote toggles inLiteral, so a doubled quote toggles twice and leaves the state
      // unchanged; "a='[x]' and b=[x]" with value 5 becomes "a='[x]' and b='5'".
      while (i < text.length()) {
         if (!inLiteral && text.startsWith(token, i)) {
            sb.append(literal);
            i += token.length();
            continue;
         }
         char c = text.charAt(i);
         if (c == '\'') {
            inLiteral = !inLiteral;
         }
         sb.append(c);
         ++i;
      }
      return sb.toString();
   }
}
