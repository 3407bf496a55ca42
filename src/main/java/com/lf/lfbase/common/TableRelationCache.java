/*
 * Caches the rows of xt_table_relation as RelationInfo objects in a static array and answers
 * lookups by main table, or by main and sub table together, with names compared ignoring case.
 * count doubles as the validity flag. The synchronized lookups reload when AppConfig.defaultFlag
 * is not "1"; otherwise they reload only while count is zero, which resetCache or a failed load
 * brings about. Single-value lookups return the first matching row in table order and fall back to
 * an empty string or null. buildLeftJoin turns a found relation into a join clause.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import java.util.ArrayList;

/**
 * 管理表间的关系，即单据间的上下游(父子)关系
 */
public final class TableRelationCache {
    /**
     * 表间关系的定义
     */
    private static RelationInfo[] relations = null;

    /** 缓存结果记录尺寸 */
    private static int count = 0;

    /**
     * 让下次从数据库重建缓存
     */
    public static void resetCache() {
        // Only the count is cleared; the old array stays until the next lookup sees count at zero
        // and rebuilds it, and when defaultFlag is not "1" every lookup reloads anyway.
        count = 0;
    }

    /**
     * 取得给定主表的子表关系信息（一对多）
     * 
     * @param mainTable
     * @return
     */
    public synchronized static ArrayList getRelationsByMain(String mainTable) {
        // Loads before checking the name, so even an empty name can trigger a reload; returns a
        // new list holding every relation whose main table matches, in table order.
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (count <= 0) {
                loadRelations();
            }
        }

        ArrayList result = new ArrayList();
        if (StringUtil.isEmpty(mainTable)) {
            return result;
        }

        for (int i = 0; i < relations.length; i++) {
            // 给定的表为主表的关系
            if (relations[i].mainTable.equalsIgnoreCase(mainTable)) {
                result.add(relations[i]);
            }
        }

        return result;
    }

    /**
     * 加载系统表间关系
     */
    private static void loadRelations() {
        // Integer division drops a trailing partial row, e.g. 25 values give 2 relations and the
        // last 5 are ignored; the item buffer is reused because loadOneRelationInfo copies values
        // into fields.
        try {
            String sql = "select * from xt_table_relation ";

            int cols = 10;
            String[] item = new String[cols];
            String[] contents = DbQuery.query(sql);
            // Each row of xt_table_relation is ten values wide; column 0 is ignored.
            relations = new RelationInfo[contents.length / cols];
            count = contents.length / cols;

            for (int i = 0; i < count; i++) {
                for (int m = 0; m < cols; m++) {
                    item[m] = contents[i * cols + m];
                }

                relations[i] = new RelationInfo();
                loadOneRelationInfo(relations[i], item);
            }
        } catch (Throwable t) {
            // Any failure sets count to zero so the next lookup retries the load before the error
            // is passed on.
            count = 0;
            throw rethrow(t);
        }
    }

    /**
     * 读取给定主表、子表关系的目标
     * 
     * @param mainTable
     * @param subTable
     * @return
     */
    public synchronized static String getRelationTarget(String mainTable,
                                                        String subTable) {
        // With an empty sub table the first relation for the main table is returned; otherwise
        // both names must match, and no match gives an empty string.
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (count <= 0) {
                loadRelations();
            }
        }

        String result = "";
        if (StringUtil.isEmpty(subTable)) {
            for (int i = 0; i < count; i++) {
                if (relations[i].mainTable.equalsIgnoreCase(mainTable)) {
                    return relations[i].targetTable;
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (relations[i].mainTable.equalsIgnoreCase(mainTable)
                        && relations[i].subTable.equalsIgnoreCase(subTable)) {
                    result = relations[i].targetTable;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 加载一个关系
     * 
     * @param result
     * @param contents
     * @throws Exception
     */
    private static void loadOneRelationInfo(RelationInfo result,
                                            String[] contents) throws Exception {
        // Fields come from positions 1 to 9; positions 7 and 8 are comma lists that must have the
        // same number of entries, so "a,b" against "x" throws and aborts the whole load.
        if (contents.length >= 10) {
            result.mainTable = contents[1].trim();
            result.mainColumn = contents[2].trim();
            result.subTable = contents[3].trim();
            result.subColumn = contents[4].trim();
            result.targetTable = contents[5].trim();
            result.deleteControl = contents[6].trim();

            result.mainItems = StringUtil.split(contents[7], ",");
            result.subItems = StringUtil.split(contents[8], ",");
            result.countFlag = contents[9].trim();

            if (result.mainItems.length != result.subItems.length) {
                throw new Exception(
                        "主表向子表传递的字段定义不正确，main_items 和sub_items"
                                + "的长度要相等："
                                + result.mainTable
                                + result.subTable);
            }

        }
    }

    /**
     * 获取两张表间的单据关系信息
     * 
     * @param mainTable
     * @param subTable
     * @return
     */
    public synchronized static RelationInfo findRelation(String mainTable,
                                                         String subTable) {
        // Either name empty gives null without loading; names are trimmed before matching, and the
        // shared RelationInfo itself is returned.
        if ((StringUtil.isEmpty(mainTable)) || (StringUtil.isEmpty(subTable))) {
            return null;
        }

        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (count <= 0) {
                loadRelations();
            }
        }

        mainTable = mainTable.trim();
        subTable = subTable.trim();
        String mn = "";
        String sn = "";

        for (int i = 0; i < count; i++) {
            mn = relations[i].mainTable;
            sn = relations[i].subTable;

            if (mn.equalsIgnoreCase(mainTable) && sn.equalsIgnoreCase(subTable)) {
                return relations[i];
            }
        }

        return null;
    }

    /**
     * Example: main A, sub B, main column id and sub column a_id give "  left join B on
     * A.id=B.a_id"; no relation gives an empty string, and the sub table is trimmed only in the on
     * clause.
     */
    public static String buildLeftJoin(String mainTable, String subTable) {
        RelationInfo r = findRelation(mainTable, subTable);

        if (r == null) {
            return "";
        }

        String se = "  left join " + subTable + " on  ";
        se += mainTable.trim() + "." + r.mainColumn + "=" + subTable.trim()
                + "." + r.subColumn;

        return se;
    }

    /**
     * 获取给定主表、子表的关系“来源”（即主表外键字段名称）
     * 
     * @param mainTable
     * @param subTable
     * @return
     */
    public synchronized static String getSourceColumn(String mainTable,
                                                      String subTable) {
        // Same matching as getRelationTarget, but returns the main column.
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (count <= 0) {
                loadRelations();
            }
        }

        String result = "";
        if (StringUtil.isEmpty(subTable)) {
            for (int i = 0; i < count; i++) {
                if (relations[i].mainTable.equalsIgnoreCase(mainTable)) {
                    return relations[i].mainColumn;
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (relations[i].mainTable.equalsIgnoreCase(mainTable)
                        && relations[i].subTable.equalsIgnoreCase(subTable)) {
                    result = relations[i].mainColumn;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the internal array itself; callers changing it change the cache.
     */
    public static synchronized RelationInfo[] getAllRelations() {
        // Same reload rule as the other lookups, so after a reload this is a new array.
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (count <= 0) {
                loadRelations();
            }
        }

        return relations;
    }

    public static synchronized String getRelatedColumn(String mainTable,
                                                       String subTable) {
        // Returns the sub column of the exact main and sub pair, or an empty string.
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (count <= 0) {
                loadRelations();
            }
        }

        String result = "";

        for (int i = 0; i < count; i++) {
            if (relations[i].mainTable.equalsIgnoreCase(mainTable)
                    && relations[i].subTable.equalsIgnoreCase(subTable)) {
                result = relations[i].subColumn;
                break;
            }
        }
        return result;
    }

    public static synchronized String getRelationLabel(String mainTable,
                                                       String subTable) {
        // Returns the pair's delete control value; OtherRelationCache.assertCanDelete skips its
        // reference check when this is "1", and an unknown pair gives an empty string, which does
        // not skip it.
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelations();
        } else {
            if (count <= 0) {
                loadRelations();
            }
        }

        String result = "";

        for (int i = 0; i < count; i++) {
            if (relations[i].mainTable.equalsIgnoreCase(mainTable)
                    && relations[i].subTable.equalsIgnoreCase(subTable)) {
                result = relations[i].deleteControl;
                break;
            }
        }
        return result;
    }

    /**
     * 抛出受检异常而无需声明
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in OtherRelationCache: the original throwable propagates
        // without a throws clause.
        throw (T) thrown;
    }
}
