/*
 * Caches bill-copy definitions read from xt_bill_copy and uses them to pre-fill a form from an
 * existing record. Every lookup first applies the same reload rule: when AppConfig.defaultFlag is
 * not "1" both caches are rebuilt on each call, otherwise only while the definition cache is
 * empty. queryCopyData(request) finds the definition for the request's bill and builds SELECTs
 * that map source expressions onto the form's main area and single sub area. It loads the rows
 * into the form and returns its buttons and rendered HTML. hasCopyRecord uses a second cache of
 * per-table SQL prefixes to test whether an id has a row with a negative marker column.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import javax.servlet.http.HttpServletRequest;

public final class CopyCache {


   /**
    * Copy definitions keyed by the trimmed first column of each xt_bill_copy row.
    */
   private static ObjectCache copyCache = new ObjectCache();
   /**
    * SQL prefixes keyed by lower-cased table name, built only for definitions whose source and
    * target table are the same; each ends in "id = " so that a quoted id can be appended.
    */
   private static ObjectCache joinSqls = new ObjectCache();

   /**
    * Empties both caches, so the next lookup reloads them from the database whatever defaultFlag
    * is.
    */
   public static void clearCaches() {
      copyCache.clear();
      joinSqls.clear();
   }

   private static void loadCopies() {
      // A reload replaces both caches rather than merging into them, so deleted definitions
      // disappear.
      clearCaches();
      String query = "select * from xt_bill_copy ";
      String[] fields = new String[17];
      String[] data = DbQuery.query(query);

      // The result is a flat array holding 17 values per row, and integer division drops any
      // trailing partial row: 35 values give 2 rows.
      for(int i = 0; i < data.length / 17; ++i) {
         for(int j = 0; j < 17; ++j) {
            fields[j] = data[i * 17 + j];
         }

         String key = data[i * 17];
         CopyInfo copyInfo = new CopyInfo(fields);
         copyCache.put(key.trim(), copyInfo);
         String joinField;
         // Only same-table copies get a prefix, keyed by the source table name and not by the copy
         // key.
         if (copyInfo.tableNames.trim().equalsIgnoreCase(copyInfo.targetTable.trim())) {
            key = copyInfo.tableNames.trim().toLowerCase();
            // A main field expression such as "-1*sl" yields column sl and the prefix " select id
            // from T where sl<0 and id = ".
            if (copyInfo.fieldList[0].indexOf("-1*") >= 0) {
               joinField = StringUtil.split(copyInfo.fieldList[0], "*")[1];
               query = " select id from " + copyInfo.tableNames + " where " + joinField + "<0 and id = ";
               joinSqls.put(key.trim(), query);
            } else if (copyInfo.joinFields != null && copyInfo.joinFields.length > 0 && copyInfo.joinFields[0].indexOf("-1*") >= 0) {
               joinField = StringUtil.split(copyInfo.joinFields[0], "*")[1];
               query = " select a.id from " + copyInfo.joinTables + " a ," + copyInfo.tableNames + " b where a.fid = b.id and a." + joinField + "<0 and b.id = ";
               joinSqls.put(key.trim(), query);
            }
         }
      }

   }

   /**
    * Returns false for an empty table name or id and for a table without a prefix; otherwise true
    * when the appended query returns any value.
    */
   public static synchronized boolean hasCopyRecord(String tableName, String id) {
      if (!StringUtil.isEmpty(tableName) && !StringUtil.isEmpty(id)) {
         if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadCopies();
         } else if (copyCache.isEmpty()) {
            loadCopies();
         }

         String sql = (String)joinSqls.get(tableName.toLowerCase().trim());
         if (StringUtil.isEmpty(sql)) {
            return false;
         } else {
            // For id 42 the query ends in "id = '42'", with any single quote in the id doubled.
            String query = sql + "\'" + quote(id) + "\'";
            String[] data = DbQuery.query(query);
            if (data.length > 0) {
               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Normalizes the bill name through BillDefineCache before the lookup, whereas getCopyByKey only
    * trims the key it is given.
    */
   public static CopyInfo getCopy(String billName) {
      String key = BillDefineCache.normalizeKey(billName);
      return getCopyByKey(key);
   }

   /**
    * Synchronized like hasCopyRecord, so a reload never interleaves with another synchronized
    * lookup.
    */
   public static synchronized CopyInfo getCopyByKey(String key) {
      if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
         loadCopies();
      } else if (copyCache.isEmpty()) {
         loadCopies();
      }

      // A missing key returns null.
      return (CopyInfo)copyCache.get(key.trim());
   }

   /**
    * Returns {buttons HTML, form HTML}; both stay null when the bill has no copy definition, the
    * user has no form or the request has no id.
    */
   public static String[] queryCopyData(HttpServletRequest request) {
      try {
         String[] results = new String[2];
         String billName = BillDefineCache.getBillName(request);
         CopyInfo copyInfo = getCopyByKey(billName);
         if (copyInfo == null) {
            return results;
         } else {
            String formName = copyInfo.formName;
            BillForm form = FormCache.getFormForUser(formName, request);
            if (form == null) {
               return results;
            } else {
               String copyKey = request.getParameter("id");
               if (StringUtil.isEmpty(copyKey)) {
                  return results;
               } else {
                  request.getParameter("modul_id");
                  // The id parameter is the key of the source record whose values fill the new
                  // form.
                  String[][] data = queryCopyData(copyKey, copyInfo, form);
                  if (data.length > 0) {
                     form.setData(data);
                  }

                  form.setReadonlyItems(copyInfo.readonlyItems);
                  form.setReadonlySubItems(copyInfo.readonlySubItems);
                  // Bill names containing "_ch_" get no buttons and are rendered with redStamp
                  // set.
                  if (billName.indexOf("_ch_") < 0) {
                     results[0] = form.buildButtons(request, form.getStatusDescription());
                  } else {
                     results[0] = "";
                     form.redStamp = true;
                  }

                  String czbm = "";
                  String czId = "";

                  // When several main items share one of these column names, the last one wins.
                  for(int i = 0; i < form.mainArea.items.length; ++i) {
                     if (form.mainArea.items[i].columnName.equalsIgnoreCase("czbm")) {
                        czbm = form.mainArea.items[i].value;
                     } else if (form.mainArea.items[i].columnName.equalsIgnoreCase("cz_id")) {
                        czId = form.mainArea.items[i].value;
                     }
                  }

                  // The values are pushed to every sub area only when both are present.
                  if (!StringUtil.isEmpty(czbm) && !StringUtil.isEmpty(czId)) {
                     for(int i = 0; form.subAreas != null && i < form.subAreas.length; ++i) {
                        form.subAreas[i].czbm = czbm;
                        form.subAreas[i].czId = czId;
                     }
                  }

                  results[1] = form.renderForm(request);
                  return results;
               }
            }
         }
      } catch (Throwable e) {
         // Rethrows checked exceptions unchanged even though the method declares none.
         throw sneakyThrow(e);
      }
   }

   /**
    * Returns {main row values, sub row values} in form column order, an empty array when the
    * source record is missing, and null in the second slot when no sub query runs.
    */
   private static String[][] queryCopyData(String copyKey, CopyInfo copyInfo, BillForm form) throws Exception {
      String[][] data = new String[2][];
      String reqKey = quote(copyKey);
      String[] mainFields = new String[form.mainArea.items.length];

      int i;
      int index;
      // Each form column takes the source expression at the same index in targetColumns, or ''
      // when unmapped: items [a,b] with targetColumns [b] and fieldList [x] give "'',x".
      for(i = 0; i < mainFields.length; ++i) {
         if ((index = StringUtil.indexOf(form.mainArea.items[i].columnName, copyInfo.targetColumns)) != -1) {
            mainFields[i] = copyInfo.fieldList[index];
         } else {
            mainFields[i] = "''";
         }
      }

      String mainColumns = "";

      for(i = 0; i < mainFields.length; ++i) {
         mainColumns = mainColumns + mainFields[i] + ",";
      }

      // Guards the trailing-comma removal, which would fail on an area without items.
      if (!StringUtil.isEmpty(mainColumns)) {
         mainColumns = mainColumns.substring(0, mainColumns.length() - 1);
      }

      String sql;
      String[] tables;
      // With several tables the first one supplies the id and TableDefine adds the join
      // conditions.
      if ((tables = StringUtil.split(copyInfo.tableNames, ",")).length > 1) {
         sql = "select " + mainColumns + " from " + copyInfo.tableNames + " where " + tables[0] + ".id=\'" + reqKey + "\'";
         sql = sql + " and " + TableDefine.buildRelationSql(tables);
      } else {
         sql = "select " + mainColumns + " from " + copyInfo.tableNames + " where id=\'" + reqKey + "\'";
      }

      // Any '|' in the assembled SQL becomes ','.
      if (sql.indexOf("|") >= 0) {
         sql = sql.replaceAll("\\|", ",");
      }

      data[0] = DbQuery.query(sql);
      // An empty main result skips the sub query, and queryCopyData(request) then leaves the form
      // data unset.
      if (data[0].length <= 0) {
         return new String[0][0];
      } else {
         // Sub rows are copied only for a definition with join tables and a form with exactly one
         // sub area.
         if (!StringUtil.isEmpty(copyInfo.joinTables) && form.subAreas.length == 1) {
            BillArea subArea = form.subAreas[0];
            String sortColumn = "";
            String sortField = "";
            String sortOrder = "";
            String[] subFields = null;
            String condition;
            // Only the first orderBy entry is used: "qty desc, id" gives column qty and direction
            // desc, and a lone column gets no direction.
            if (!StringUtil.isEmpty(subArea.orderBy) && (subFields = StringUtil.split(subArea.orderBy, ",")) != null && subFields.length > 0) {
               condition = subFields[0];
               if ((subFields = StringUtil.split(condition, " ")) != null && subFields.length > 0) {
                  sortColumn = subFields[0];
                  if (subFields.length == 2) {
                     sortOrder = subFields[1];
                  }
               }
            }

            String[] items = new String[subArea.items.length];

            // Sub columns map through joinColumns to joinFields the same way as main columns; the
            // sort field is the source expression mapped to the sort column.
            for(i = 0; i < items.length; ++i) {
               if ((index = StringUtil.indexOf(subArea.items[i].columnName, copyInfo.joinColumns)) != -1) {
                  items[i] = copyInfo.joinFields[index];
                  if (subArea.items[i].columnName.equalsIgnoreCase(sortColumn)) {
                     sortField = copyInfo.joinFields[index];
                  }
               } else {
                  items[i] = "''";
               }
            }

            String subColumns = "";

            for(i = 0; i < items.length; ++i) {
               subColumns = subColumns + items[i] + ",";
            }

            if (!StringUtil.isEmpty(subColumns)) {
               subColumns = subColumns.substring(0, subColumns.length() - 1);
            }

            String[] joins = StringUtil.split(copyInfo.joinTables, ",");
            // The sub table is filtered by the column relating the first main table to the first
            // join table, and a missing relation aborts the copy.
            condition = TableRelationCache.getRelatedColumn(tables[0], joins[0]);
            if (StringUtil.isEmpty(condition)) {
               throw new Exception("\u88ab\u590d\u5236\u8868\u7684\u4e3b\u5b50\u5173\u7cfb\u6ca1\u6709\u5efa\u7acb\uff0c\u8bf7\u91cd\u65b0\u542f\u7528\u7cfb\u7edf\uff01");
            }

            sql = "select " + subColumns + " from " + copyInfo.joinTables + " where " + condition + "=\'" + reqKey + "\'";
            if (!StringUtil.isEmpty(copyInfo.extraFilter)) {
               sql = sql + " and (" + copyInfo.extraFilter + ")";
            }

            if (joins.length > 1) {
               sql = sql + " and " + TableDefine.buildRelationSql(joins);
            }

            // Ordering applies only when the sort column is among the mapped sub columns.
            if (!StringUtil.isEmpty(sortField)) {
               sql = sql + " order by " + sortField + " " + sortOrder;
            }

            if (sql.indexOf("|") >= 0) {
               sql = sql.replaceAll("\\|", ",");
            }

            data[1] = DbQuery.query(sql);
         }

         return data;
      }
   }

   // doubles single quotes so a value cannot leave its SQL string literal
   private static String quote(String value) {
      return value == null ? null : value.replace("'", "''");
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
