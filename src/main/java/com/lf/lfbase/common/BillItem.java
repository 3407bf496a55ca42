/*
 * Holds one bill item: its name and the names of the fields it shows.
 */
package com.lf.lfbase.common;

public final class BillItem {
    public String name;
    public String[] fieldNames;

    public BillItem() {
    }

}
