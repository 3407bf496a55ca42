/*
 * Holds one user's filter-scheme placement for a list and loads those rows from the database. It
 * also builds SQL that deletes or disables rows tied to a main-table record.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import java.util.ArrayList;

public class ListFilterScheme {
    public String schemeId;
    public String displayPlace;
    public String isHidden;
    public int rowIndex;

    public ListFilterScheme() {
    }

    /**
     * Adds one statement per relation whose mainTable matches case-insensitively and whose
     * deleteControl is '1', each ending in CRLF. Sub tables with enabledControl '1' get a soft
     * delete that sets enabled to '0'. Example: subTable t_b, subColumn a_id, id 5 gives " delete
     * from t_b where a_id=5\r\n". The id is inserted as given, and with no match the result is
     * only a CRLF.
     */
    public static String buildDeleteSql(String mainTable, String id) {
        String delSql = "\r\n";
        String enterEscape = "\r\n";
        RelationInfo[] ris = TableRelationCache.getAllRelations();
        for (int i = 0; ris != null && i < ris.length; i++) {
          if (ris[i].mainTable.equalsIgnoreCase(mainTable) &&
              ris[i].deleteControl.
              equalsIgnoreCase("1")) {
            // 判断被关联的表中是否存在enabled字段
            TableDefine td = TableDefCache.getTableDefine(ris[i].subTable);
            if (td.enabledControl.equalsIgnoreCase("1")) {
              // 如果存在enabled字段，就做假删除
              delSql += " update " + ris[i].subTable + " set enabled= '0'  where ";
              delSql += ris[i].subColumn + "=" + id + enterEscape;
            } else {
              delSql += " delete from " + ris[i].subTable + " where ";
              delSql += ris[i].subColumn + "=" + id + enterEscape;
            }
          }
        }
        return delSql;
    }
    public ListFilterScheme(String schemeId, String displayPlace, String isHidden,
                            String rowIndex) {
        this.schemeId = schemeId;
        this.displayPlace = displayPlace;
        this.isHidden = isHidden;
        // rowIndex arrives as query text and is converted with StringUtil.toInt.
        this.rowIndex = StringUtil.toInt(rowIndex);
    }

    /**
     * 加载指定用户、指定列表ID的方案过滤信息
     *
     * @param userId String
     * @param listId String
     * @return ArrayList of ListFilterScheme
     */
    public static ArrayList loadListFilterSchemes(String userId, String listId) {
        ArrayList al = new ArrayList();
        // An empty user or list ID returns an empty list without querying.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(listId)) {
            return al;
        }
        String[] result = DbQuery.
                          query(
                                  "select  xt_list_filter_scheme_id,display_place,is_hidden,row_index "
                                  +
                                  " from  xt_list_filter_scheme_user_face where yh_id = '" +
                                  userId.replace("'", "''") + "' and list_id = '" + listId.replace("'", "''") + "' order by row_index");
        if (result == null) {
            return al;
        }
        // The flat result holds four values per row in select order, already sorted by row_index.
        // For example, 8 values give 2 schemes, and integer division drops a trailing partial row.
        for (int i = 0; i < result.length / 4; i++) {
            al.add(new ListFilterScheme(result[i * 4], result[i * 4 + 1], result[i * 4 + 2],
                                        result[i * 4 + 3]));
        }
        return al;
    }
}
