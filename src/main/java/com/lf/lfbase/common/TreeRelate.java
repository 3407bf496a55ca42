/*
 * One tree relation between two tables, with a filter for each direction.
 */
package com.lf.lfbase.common;

public final class TreeRelate {
    public String sourceTable;
    public String targetTable;
    public String sourceToTargetFilter;
    public String targetToSourceFilter;

    public TreeRelate() {
    }

}
