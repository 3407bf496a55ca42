package com.lf.lfbase.common;

/**
 * 一个代码表 (xt_option_source 的一行) 及其全部编码.
 */
public class ListConfig {
    /** 代码表名称 */
    public String label = "";
    /** 编码与名称相间: [编码, 名称, 编码, 名称, ...] */
    public String[] items = new String[0];
    /** "2" 为树形编码, 每级 3 位 */
    public String type = "";
    /** "1" 时只列出用户所在部门及下级的编码 (is_qx) */
    public String qxFlag = "";

    /** 编码的名称, 没有此编码时为 null */
    public String labelOf(String code) {
        // The i + 1 bound ignores a trailing code that has no name.
        for (int i = 0; i + 1 < items.length; i += 2) {
            if (items[i].equals(code))
                return items[i + 1];
        }
        return null;
    }

    /** 树形编码各上级的名称, 如 "总部/销售部/" */
    public String prefixOf(String code) {
        String prefix = "";
        // Starts at 3 and stops before the full length, so the code itself is excluded. Example:
        // "001002003" looks up "001" and "001002". Missing parents are skipped.
        for (int n = 3; n < code.length(); n += 3) {
            String parent = labelOf(code.substring(0, n));
            if (parent != null)
                prefix += parent + "/";
        }
        return prefix;
    }
}
