package com.lf.lfbase.common;

/**
 * 打印模板的一个项目: xt_bills_template_item 的一行.
 */
public class BillTemplateItem {
    /**
     * A plain holder with no defaults, so every field starts as null.
     */
    public String templateId;
    public String itemName;
    /** 标题, 最多 4 个字 */
    public String itemTitle;
    public String itemOrder;
    /** 区域: title, head, main, sub, foot */
    public String area;
    public String fontFamily;
    public String fontSize;
    public String fontWeight;
    public String letterSpacing;
    public String paddingLeft;
    public String paddingRight;
    public String lineHeight;
    public String color;
    public String width;
    public String whiteSpace;
    public String isPrint;
}
