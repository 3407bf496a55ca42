/*
 * One relation in which rows of a target table reference records of a source table.
 */
package com.lf.lfbase.common;

public final class BillRelate {
    public String sourceTable;
    public String targetTable;
    public String targetName;
    public String targetNoItem;
    public String sourceNoItem;
    public String targetModul;

    public BillRelate() {
    }

}
