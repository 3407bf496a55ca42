/*
 * Caches the tree relations from view_xt_bill_tree_relate for BillTreeNode and answers whether a
 * table takes part in them. Both public methods are synchronized and reload the list on every call
 * unless AppConfig.defaultFlag is "1", when it loads once until clear empties it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import java.util.ArrayList;

public final class TreeRelateCache {
    private static ArrayList relates = new ArrayList();

    public TreeRelateCache() {
    }

    public static void clear() {
        relates.clear();
    }

    private static void loadRelates() {
        String _sql = " select source_table,target_table,source_to_target_filter,target_to_source_filter from view_xt_bill_tree_relate ";
        String[] _cells = new String[4];
        String[] rows = DbQuery.query(_sql);
        // Every four cells make one relation, each value trimmed.
        relates.clear();

        for (int i = 0; i < rows.length / 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                _cells[j] = rows[(i << 2) + j];
            }

            TreeRelate _relate = new TreeRelate();
            if (_cells.length >= 4) {
                _relate.sourceTable = _cells[0].trim();
                _relate.targetTable = _cells[1].trim();
                _relate.sourceToTargetFilter = _cells[2].trim();
                _relate.targetToSourceFilter = _cells[3].trim();
            }
            relates.add(_relate);
        }

    }

    /**
     * Returns the cached list itself, so a later reload clears and refills the list callers hold.
     */
    public static synchronized ArrayList getRelates() {
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelates();
        } else if (relates.size() == 0) {
            loadRelates();
        }

        return relates;
    }

    /**
     * A non-empty _xgdj_tag answers true at once; otherwise a table listed in the
     * no_treat_xgdj_tables setting answers false, and any other table is related when a relation
     * names it as source or target, ignoring case.
     */
    public static synchronized boolean isTreeRelated(String _xgdj_tag, String tableName) {
        if (!AppConfig.defaultFlag.equalsIgnoreCase("1")) {
            loadRelates();
        } else if (relates.size() == 0) {
            loadRelates();
        }

        if (!StringUtil.isEmpty(_xgdj_tag)) {
            return true;
        } else {
            String _s;
            if (!StringUtil.isEmpty(_s = ConfigReader.getValue("no_treat_xgdj_tables"))) {
                String[] names = StringUtil.split(_s, ",");

                for (int i = 0; i < names.length; ++i) {
                    if (names[i].equalsIgnoreCase(tableName)) {
                        return false;
                    }
                }
            }

            for (int i = 0; i < relates.size(); ++i) {
                TreeRelate _relate = (TreeRelate) relates.get(i);
                if (_relate.sourceTable.equalsIgnoreCase(tableName) || _relate.targetTable.equalsIgnoreCase(tableName)) {
                    return true;
                }
            }

            return false;
        }
    }
}
