/*
 * Groups a name and a value with an array of bill items.
 */
package com.lf.lfbase.common;

public final class ItemGroup {

   public String name;
   public String value;
   public BillItem[] items;

}
