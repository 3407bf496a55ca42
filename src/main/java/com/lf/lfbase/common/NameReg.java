package com.lf.lfbase.common;

/**
 * 名称注册 (xt_sys_name_reg 的一行).
 */
public class NameReg {
    public String id;
    /** 名称标题 (name_title) */
    public String title;

    /**
     * Values are stored as given; null is not replaced with "".
     */
    public NameReg(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
