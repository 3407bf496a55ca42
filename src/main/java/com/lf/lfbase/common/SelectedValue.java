package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.messaging.StringUtil;

/**
 * 列表所属的主记录 (如左侧树中选中的记录): table 为其表名, value 为其主键, 没有时均为 "".
 */
public class SelectedValue {
    public String table = "";
    public String value = "";

    /** 请求中的主记录: 参数 _mainCN 为表名, _mainID 为主键; table 为列表的主表 */
    public static SelectedValue fromRequest(HttpServletRequest request, String table) {
        SelectedValue selected = new SelectedValue();
        // The table name is trimmed but the key is not; missing parameters become "".
        selected.table = StringUtil.normalize(request.getParameter("_mainCN")).trim();
        selected.value = StringUtil.normalize(request.getParameter("_mainID"));
        return selected;
    }
}
