/*
 * Loads option codes from xt_option_code into two static lists of id, value and title records,
 * each row held as an instance of this class. loadOptionLists runs only while both lists are
 * empty; it always fills businessTypes, but fills formAreaTypes and clears every table cache only
 * when an extra date query asks for it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import java.util.ArrayList;

public final class OptionCodeCache {

   /**
    * Both lists are static, unsynchronized and shared by all callers.
    */
   public static ArrayList formAreaTypes = new ArrayList();
   public static ArrayList businessTypes = new ArrayList();

   public String id = "";
   public String codeValue = "";
   public String codeTitle = "";

   /**
    * Rows with fewer than three values leave the fields at "".
    */
   private void trimValues(String[] values) {
      if (values.length < 3) {
         return;
      }
      id = values[0].trim();
      codeValue = values[1].trim();
      codeTitle = values[2].trim();
   }

   public static void loadOptionLists() {
      // Once either list has entries, later calls do nothing.
      if (formAreaTypes.size() <= 0 && businessTypes.size() <= 0) {
         String query = "select id,code_value,code_title from xt_option_code where group_name = \'\u4e1a\u52a1\u7c7b\u578b\'  and ischild = \'1\'";
         String[] data = DbQuery.query(query);
         businessTypes.clear();
         String[] fields = new String[3];

         int i;
         int j;
         // Three values per row; fields is reused for each row.
         for(i = 0; i < data.length / 3; ++i) {
            for(j = 0; j < 3; ++j) {
               fields[j] = data[i * 3 + j];
            }

            OptionCodeCache codeInfo = new OptionCodeCache();
            codeInfo.trimValues(fields);
            businessTypes.add(codeInfo);
         }

         // A blank SystemDateChecker.xtfwqrq is set to today's date before it is used in the
         // query.
         if (StringUtil.isEmpty(SystemDateChecker.xtfwqrq)) {
            SystemDateChecker.xtfwqrq = StringUtil.today();
         }

         String currentDate = SystemDateChecker.xtfwqrq;
         // Subtracts the first four characters of the first xt_log id, ordered by id, from those
         // of the current date and returns 'need_load' when the result exceeds 10; "2024..."
         // against "2010..." gives 14.
         String needUpdateQuery = "select case when (select top 1 convert (numeric(16,0),substring(\'" + currentDate + "\',1,4))- convert(numeric(16,0),substring(id,1,4)) " +
				 "from xt_log order by id )" + ">10 then " + " \'need_load\' else \'\' end ";
         String[] needUpdate = DbQuery.query(needUpdateQuery);
         // When the query returns nothing or an empty value, formAreaTypes stays empty.
         if (needUpdate != null && needUpdate.length != 0 && !StringUtil.isEmpty(needUpdate[0])) {
            formAreaTypes.clear();
            query = "select id,code_value,code_title from xt_option_code where group_name = \'\u8868\u5355\u533a\u57df\u7c7b\u578b\'  and ischild = \'1\'";
            data = DbQuery.query(query);

            for(i = 0; i < data.length / 3; ++i) {
               for(j = 0; j < 3; ++j) {
                  fields[j] = data[i * 3 + j];
               }

               OptionCodeCache codeInfo = new OptionCodeCache();
               codeInfo.trimValues(fields);
               formAreaTypes.add(codeInfo);
            }

            // After formAreaTypes is reloaded, every table cache is cleared through
            // TableCacheRefresher.
            TableCacheRefresher.clearAllCaches();
         }

      }
   }

}
