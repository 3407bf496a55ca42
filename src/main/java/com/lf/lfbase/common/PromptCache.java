/*
 * Caches enabled rows of xt_bill_area_item_prompt as PromptInfo objects. getPrompt applies the
 * same reload rule as the other caches, rebuilding on each call unless AppConfig.defaultFlag is
 * "1", and then looks up the given name.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

public final class PromptCache {

   private static ObjectCache cache = new ObjectCache();

   public static void clearCache() {
      cache.clear();
   }

   /**
    * Unsynchronized, so only callers that go through getPrompt are serialized.
    */
   public static void loadPrompts() {
      String key = "";
      String field = "";
      String query = "select id,table_name,button_modul_id,area_id,item_name,type,prompt,enabled from xt_bill_area_item_prompt where enabled='1'";
      String[] fields = new String[8];
      String[] data = DbQuery.query(query);
      cache.clear();
      // An empty table still leaves a "nodata" entry, mapped to null.
      if (data.length == 0) {
         cache.put("nodata", null);
      }

      // Eight values per row, with type at offset 5: area_id "A1" with item_name "qty" gives key
      // "A1qty".
      for(int i = 0; i < data.length / 8; ++i) {
         for(int j = 0; j < 8; ++j) {
            fields[j] = data[i * 8 + j];
         }

         // Bill prompts are keyed by area_id plus item_name, button prompts by button_modul_id;
         // any other type has no key and is skipped.
         key = "";
         if (data[i * 8 + 5].equalsIgnoreCase("bill")) {
            key = data[i * 8 + 3];
            field = data[i * 8 + 4];
            key = key + field;
         } else if (data[i * 8 + 5].equalsIgnoreCase("button")) {
            key = data[i * 8 + 2];
         }

         // Line breaks are stripped from the key before it is trimmed and stored.
         key = key.replaceAll("\r\n", "");
         PromptInfo promptInfo = new PromptInfo(fields);
         if (!StringUtil.isEmpty(key)) {
            cache.put(key.trim(), promptInfo);
         }
      }

   }

   /**
    * The name is looked up exactly as given, without trimming or normalization.
    */
   public static synchronized PromptInfo getPrompt(String billName) {
      if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
         loadPrompts();
      } else if (cache.isEmpty()) {
         loadPrompts();
      }

      return (PromptInfo)cache.get(billName);
   }
}
