/*
 * Keeps the relations in which rows of one table reference records of another, and uses them to
 * refuse changes to a record that other rows still reference. The list is read from
 * view_bill_relate and reloaded on every call unless AppConfig.defaultFlag is "1", when it loads
 * once and stays until clear empties it. assertNotReferenced unions one query per relation whose
 * source is the given module and throws when any row comes back; getFilterFor returns a number
 * column for a table.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import java.util.ArrayList;

public final class BillRelateCache {
    private static ArrayList relates = new ArrayList();
    /**
     * Cells per row of the union query in assertNotReferenced: module, id, title and number.
     */
    private static int columnCount = 4;

    public BillRelateCache() {
    }

    public static void clear() {
        relates.clear();
    }

    private static void loadRelates() {
        String _sql = " select source_table,source_title,target_table,target_title,target_no_item,source_no_item from view_bill_relate ";
        String[] cells = new String[6];
        String[] rows = DbQuery.query(_sql);
        // Every six cells make one relation.
        relates.clear();

        for (int _i = 0; _i < rows.length / 6; ++_i) {
            for (int i = 0; i < 6; ++i) {
                cells[i] = rows[_i * 6 + i];
            }
            BillRelate _relate = new BillRelate();
            if (cells.length >= 6) {
                _relate.sourceTable = cells[0];
                _relate.targetTable = cells[2];
                _relate.targetName = cells[3];
                _relate.targetNoItem = cells[4];
                _relate.sourceNoItem = cells[5];
                // A referencing row opens in its target table's "_detailModul" module.
                _relate.targetModul = _relate.targetTable + "_detailModul";
            }

            relates.add(_relate);
        }

    }

    /**
     * An empty id is not checked; otherwise the form's main module id is the source table to look
     * for.
     */
    public static void ensureNotReferenced(BillForm _form, String _idValue) {
        if (StringUtil.isEmpty(_idValue)) {
            return;
        }

        assertNotReferenced(_form.mainArea.modulId, _idValue);
    }

    public static void assertNotReferenced(String _modulId, String _idValue) {
        try {
            if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
                loadRelates();
            } else if (relates.size() == 0) {
                loadRelates();
            }

            String _sql = "";

            for (int i = 0; i < relates.size(); ++i) {
                BillRelate _relate = (BillRelate) relates.get(i);
                if (_relate.sourceTable.equalsIgnoreCase(_modulId)) {
                    if (!StringUtil.isEmpty(_sql)) {
                        _sql = _sql + " union ";
                    }

                    String _noItem = _relate.targetNoItem;
                    if (StringUtil.isEmpty(_noItem)) {
                        _noItem = "''";
                    }

                    // Each part selects target rows whose czbm is the source table and cz_id the
                    // record id, with czlx 1 or 2; a missing number column becomes an empty
                    // literal so every part keeps four columns for the union.
                    _sql = _sql + " select '" + _relate.targetModul + "', id,'" + _relate.targetName + "'," + _noItem + " from " + _relate.targetTable + " " + "where czbm = '" + _relate.sourceTable + "' and cz_id ='" + escapeSql(_idValue) + "' and (czlx = '1' or czlx='2' )";
                }
            }

            if (StringUtil.isEmpty(_sql)) {
                return;
            }

            String[] _rows = DbQuery.query(_sql);
            if (_rows != null && _rows.length > 0) {
                String _s = "";
                // Title and number are joined without a separator, e.g. two rows give
                // ",T1N1,T2N2", and substring(1) drops the leading comma before the message is
                // built.
                for (int i = 0; i < _rows.length / columnCount; ++i) {
                    _s = _s + "," + _rows[i * columnCount + 2] + _rows[i * columnCount + 3];
                }

                _s = _s.substring(1);
                throw new Exception("本单据存在相关单据：" + _s + ";不能修改和删除！");
            }
        } catch (Throwable _thrown) {
            // Any failure, including the reference exception itself, leaves through rethrow
            // unchanged.
            throw rethrow(_thrown);
        }
    }

    /**
     * The first relation naming the table wins: its target number column when the table is the
     * target, else its source number column; an empty name or no match gives the empty string.
     */
    public static String getFilterFor(String _tableName) {
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelates();
        } else if (relates.size() == 0) {
            loadRelates();
        }

        if (StringUtil.isEmpty(_tableName)) {
            return "";
        } else {
            for (int i = 0; i < relates.size(); ++i) {
                BillRelate _relate = (BillRelate) relates.get(i);
                if (_relate.targetTable.equalsIgnoreCase(_tableName)) {
                    return _relate.targetNoItem;
                }

                if (_relate.sourceTable.equalsIgnoreCase(_tableName)) {
                    return _relate.sourceNoItem;
                }
            }
            return "";
        }
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String _value) {
        if (_value == null) {
            return null;
        }
        return _value.replace("'", "''");
    }

    // passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable _thrown) throws T {
        throw (T) _thrown;
    }
}
