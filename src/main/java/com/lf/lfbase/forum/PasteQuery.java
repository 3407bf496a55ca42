package com.lf.lfbase.forum;

import com.lf.lfbase.db.DbQuery;
import com.lf.util.ObjPageBean;

import javax.servlet.http.HttpServletRequest;

/**
 * 一个主题的帖子 (主题及其回复, oa_forum_paste), 按发表时间分页.
 */
public class PasteQuery {

    /** 请求参数: id 主题编号, start_page 页号 (默认 1); 每行: 行号, id, title, content, author, user_id, publish_time, publish_ip, change_time, is_html */
    public static ObjPageBean list(HttpServletRequest request, String rows) {
        ObjPageBean bean = new ObjPageBean();
        // rows is the page size. A non-numeric rows or start_page throws NumberFormatException.
        bean.rows = Integer.parseInt(rows);
        bean.cols = 1;
        String page = request.getParameter("start_page");
        bean.start_page = page == null ? 1 : Integer.parseInt(page);
        String id = request.getParameter("id");
        // The topic and its replies share one list. Ordering by id after publish time keeps posts
        // with the same time in a fixed order across pages.
        String[][] arr = DbQuery.queryPage("select id,title,content,author,user_id,publish_time,publish_ip,change_time,is_html"
                + " from oa_forum_paste where id=? or father=? order by publish_time,id", bean.start_page, bean.rows, id, id);
        bean.sum_count = Integer.parseInt(arr[0][0]);
        bean.r = arr[1];
        return bean;
    }
}
