package com.lf.util;

/**
 * 分页结果: 每页行数, 每行显示的列数, 当前页号 (从 1 开始), 总记录数, 该页数据 (按行展开, 每行前为行号).
 */
public class ObjPageBean {
    public int rows;
    public int cols;
    public int start_page;
    public int sum_count;
    /**
     * Nothing here ties the array length to rows or cols; readers must know how the filler laid
     * out each row.
     */
    public String[] r;
}
