/*
 * Builds an ordered, indented list of the records linked to one starting record through the tree
 * relations of TreeRelateCache. buildTree first walks from the start with buildChildrenSql and
 * keeps the records where the walk ends, sorts them and numbers them 100, 101 and so on. It then
 * walks onward from those with buildParentSql, giving each found row its source's code plus a
 * three-digit number. Codes are padded to one length, names indented by depth, and a final sort by
 * code puts each record right after the one it was found from.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import java.util.ArrayList;
import java.util.Collections;

public final class BillTreeNode implements Comparable {
    public String tableName;
    public String titleField;
    public String pkValue;
    private String parentTable;
    private String parentPk;
    private String tableType;
    public String displayName;
    /**
     * Concatenated three-digit codes, one per level; compareTo orders by this first.
     */
    private String sortCode = "";

    /**
     * Reads the six query columns, table, name value, id, and the czbm and cz_id that
     * buildChildrenSql follows as a further link, plus the sort code in index 6; the table
     * definition supplies type and display name.
     */
    public void fillFromRow(String[] row) {
        if (row.length < 6) {
            return;
        }
        tableName = row[0].trim();
        titleField = row[1].trim();
        pkValue = row[2].trim();
        parentTable = row[3].trim();
        parentPk = row[4].trim();
        row[5].trim();
        if (StringUtil.isEmpty(row[6])) {
            sortCode = "";
        } else {
            sortCode = row[6].trim();
        }

        TableDefine _table = TableDefCache.getTableDefine(tableName);
        tableType = _table.tableType;
        displayName = _table.displayName;
    }

    public BillTreeNode() {
    }

    @Override
    public int compareTo(Object o) {
        // Different codes decide first, as strings; with equal codes, rows of one table order by
        // id, other tables by name within one type, else by type.
        BillTreeNode _node = (BillTreeNode) o;
        if (!sortCode.equalsIgnoreCase(_node.sortCode)) {
            if (sortCode.compareTo(_node.sortCode) < 0) {
                return -1;
            } else {
                return 1;
            }
        }

        if (tableName.equalsIgnoreCase(_node.tableName)) {
            return pkValue.compareTo(_node.pkValue);
        } else if (tableType.equalsIgnoreCase(_node.tableType)) {
            return tableName.compareTo(_node.tableName);
        } else {
            return tableType.compareTo(_node.tableType);
        }
    }

    /**
     * Matches table and id ignoring case, so a record reached twice is queued once.
     */
    private boolean containsNode(ArrayList _nodes) {
        if (_nodes == null) {
            return false;
        } else {
            for (int i = 0; i < _nodes.size(); ++i) {
                BillTreeNode _node = (BillTreeNode) _nodes.get(i);
                if (tableName.equalsIgnoreCase(_node.tableName) && pkValue.equalsIgnoreCase(_node.pkValue)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Unions one select per relation whose target is this node's table, reading the relation's
     * source table through targetToSourceFilter with this node's escaped id and name value put in,
     * plus the row named by parentTable and parentPk when both are set. Every part yields the same
     * six columns, with czbm and cz_id blank when operateFlag is not "1".
     */
    private String buildChildrenSql() {
        ArrayList _relates = TreeRelateCache.getRelates();
        String _sql = "";

        for (int i = 0; i < _relates.size(); ++i) {
            TreeRelate _relate = (TreeRelate) _relates.get(i);
            if (_relate.targetTable.equalsIgnoreCase(tableName) && !StringUtil.isEmpty(_relate.targetToSourceFilter)) {
                if (!StringUtil.isEmpty(_sql)) {
                    _sql = _sql + " union ";
                }
                String _filter = _relate.targetToSourceFilter;
                while (_filter.indexOf("pkvalue") > 0) {
                    _filter = StringUtil.replace(_filter, "pkvalue", StringUtil.escapeSql(this.pkValue));
                }
                while (_filter.indexOf("name_col_value") > 0) {
                    _filter = StringUtil.replace(_filter, "name_col_value", StringUtil.escapeSql(this.titleField));
                }
                TableDefine _table = TableDefCache.getTableDefine(_relate.sourceTable);
                _sql = _sql + "  select '" + _table.tableName + "' table_name , " + _table.nameColumn + " name_col_value,id pk_value,";
                if (_table.operateFlag.equalsIgnoreCase("1")) {
                    _sql = _sql + " czbm,cz_id, ";
                } else {
                    _sql = _sql + " '' czbm,'' cz_id, ";
                }
                _sql = _sql + "'' zy   from " + _table.tableName + " where " + _filter;
            }
        }

        if (!StringUtil.isEmpty(parentTable) && !StringUtil.isEmpty(parentPk)) {
            if (!StringUtil.isEmpty(_sql)) {
                _sql = _sql + " union ";
            }

            TableDefine _table = TableDefCache.getTableDefine(parentTable);
            _sql = _sql + "  select '" + _table.tableName + "' table_name , " + _table.nameColumn + " name_col_value,id pk_value,";
            if (_table.operateFlag.equalsIgnoreCase("1")) {
                _sql = _sql + " czbm,cz_id, ";
            } else {
                _sql = _sql + " '' czbm,'' cz_id, ";
            }

            _sql = _sql + "'' zy   from " + _table.tableName + " where id = '" + StringUtil.escapeSql(parentPk) + "' ";
        }

        return _sql;
    }

    /**
     * Mirrors buildChildrenSql for relations whose source is this node's table, reading target
     * rows through sourceToTargetFilter, without a parent row; the join with xt_tables orders rows
     * by table type, so sibling numbers follow type order.
     */
    private String buildParentSql() {
        ArrayList _relates = TreeRelateCache.getRelates();
        String _sql = "";

        for (int i = 0; i < _relates.size(); ++i) {
            TreeRelate _relate = (TreeRelate) _relates.get(i);
            if (_relate.sourceTable.equalsIgnoreCase(tableName) && !StringUtil.isEmpty(_relate.sourceToTargetFilter)) {
                if (!StringUtil.isEmpty(_sql)) {
                    _sql = _sql + " union ";
                }

                String _filter = _relate.sourceToTargetFilter;
                while (_filter.indexOf("pkvalue") > 0) {
                    _filter = StringUtil.replace(_filter, "pkvalue", StringUtil.escapeSql(this.pkValue));
                }
                while (_filter.indexOf("name_col_value") > 0) {
                    _filter = StringUtil.replace(_filter, "name_col_value", StringUtil.escapeSql(this.titleField));
                }
                TableDefine _table = TableDefCache.getTableDefine(_relate.targetTable);
                _sql = _sql + "  select '" + _table.tableName + "' table_name , " + _table.nameColumn + " name_col_value,id pk_value,";
                if (_table.operateFlag.equalsIgnoreCase("1")) {
                    _sql = _sql + " czbm,cz_id, ";
                } else {
                    _sql = _sql + " '' czbm,'' cz_id, ";
                }

                _sql = _sql + "'' zy   from " + _table.tableName + "  where " + _filter;
            }
        }

        if (!StringUtil.isEmpty(_sql)) {
            _sql = "select a.* from(" + _sql + ") as a ,xt_tables where a.table_name =xt_tables.table_name ";
            _sql = _sql + "  order by xt_tables.type ";
        }

        return _sql;
    }

    public ArrayList buildTree() {
        BillTreeNode _node = this;
        ArrayList allNodes = new ArrayList();
        ArrayList thisLevelNodes = new ArrayList();
        ArrayList doneNodes = new ArrayList();
        thisLevelNodes.add(_node);
        String[] cells = new String[7];

        // First walk, breadth first: a node whose SQL is empty or returns no rows ends the walk
        // and is kept as a root.
        while (thisLevelNodes.size() > 0) {
            String _sql = ((BillTreeNode) thisLevelNodes.get(0)).buildChildrenSql();
            // Marking the head done before querying keeps rows that point back to it from queuing
            // it again.
            doneNodes.add(thisLevelNodes.get(0));
            if (StringUtil.isEmpty(_sql)) {
                allNodes.add(thisLevelNodes.get(0));
                thisLevelNodes.remove(0);
            } else {
                boolean _hasChilds = false;
                String[] rows = DbQuery.query(_sql);

                for (int _i = 0; _i < rows.length / 6; ++_i) {
                    for (int j = 0; j < 6; ++j) {
                        cells[j] = rows[_i * 6 + j];
                    }

                    BillTreeNode _child = new BillTreeNode();
                    _child.fillFromRow(cells);
                    _hasChilds = true;
                    // Records already queued or done are skipped, which stops the walk on cycles.
                    if (!_child.containsNode(thisLevelNodes) && !_child.containsNode(doneNodes)) {
                        thisLevelNodes.add(_child);
                    }
                }

                if (!_hasChilds) {
                    allNodes.add(thisLevelNodes.get(0));
                }

                thisLevelNodes.remove(0);
            }
        }

        // Both names refer to one list here, so this sort also orders the roots that seed the
        // second walk.
        thisLevelNodes = allNodes;
        Collections.sort(allNodes);

        // Roots get codes by sorted position, e.g. the third root gets "102".
        for (int _i = 0; _i < thisLevelNodes.size(); ++_i) {
            _node = (BillTreeNode) thisLevelNodes.get(_i);
            _node.sortCode = String.valueOf(_i + 100);
        }

        // allNodes becomes a separate copy collecting every node, while thisLevelNodes stays the
        // queue of the second walk.
        allNodes = new ArrayList();

        for (int _i = 0; _i < thisLevelNodes.size(); ++_i) {
            allNodes.add(thisLevelNodes.get(_i));
        }

        cells = new String[7];
        doneNodes = new ArrayList();

        // Second walk: each row found from a node is coded as that node's code plus 100 + row
        // index, e.g. the first row under "101" gets "101100".
        while (thisLevelNodes.size() > 0) {
            String _sql = ((BillTreeNode) thisLevelNodes.get(0)).buildParentSql();
            String _parentSortCode = ((BillTreeNode) thisLevelNodes.get(0)).sortCode;
            doneNodes.add(thisLevelNodes.remove(0));
            if (!StringUtil.isEmpty(_sql)) {
                String[] rows = DbQuery.query(_sql);

                for (int _i = 0; _i < rows.length / 6; ++_i) {
                    for (int _j = 0; _j < 6; ++_j) {
                        cells[_j] = rows[_i * 6 + _j];
                    }

                    cells[6] = _parentSortCode + String.valueOf(_i + 100);
                    _node = new BillTreeNode();
                    _node.fillFromRow(cells);
                    // Every row is added to the result, even a record seen before, but only new
                    // records are queued.
                    allNodes.add(_node);
                    if (!_node.containsNode(thisLevelNodes) && !_node.containsNode(doneNodes)) {
                        thisLevelNodes.add(_node);
                    }
                }
            }
        }

        // Padding each code with '0' to the longest, e.g. "101" to "101000" when the longest is
        // six, makes a node sort before the codes that extend it.
        int _maxLen = 0;

        for (int _i = 0; _i < allNodes.size(); ++_i) {
            if (((BillTreeNode) allNodes.get(_i)).sortCode.length() > _maxLen) {
                _maxLen = ((BillTreeNode) allNodes.get(_i)).sortCode.length();
            }
        }

        // A code of length 3k marks depth k, so names get k - 1 indent levels: none for roots, one
        // for rows found from them.
        for (int _i = 0; _i < allNodes.size(); ++_i) {
            if (((BillTreeNode) allNodes.get(_i)).sortCode.length() > 3) {
                ((BillTreeNode) allNodes.get(_i)).displayName = StringUtil.indent(((BillTreeNode) allNodes.get(_i)).sortCode.length() / 3 - 1) + ((BillTreeNode) allNodes.get(_i)).displayName;
            }

            BillTreeNode _current = (BillTreeNode) allNodes.get(_i);
            _current.sortCode = _current.sortCode + StringUtil.fill('0', _maxLen - ((BillTreeNode) allNodes.get(_i)).sortCode.length());
        }

        // The final sort by padded code puts each record directly before the records found from
        // it.
        Collections.sort(allNodes);
        return allNodes;
    }
}
