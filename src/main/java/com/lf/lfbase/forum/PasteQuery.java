package com.lf.lfbase.forum;

import com.lf.lfbase.db.DbQuery;
import com.lf.util.ObjPageBean;

import java.util.Arrays;
import javax.servlet.http.HttpServletRequest;

/**
 * 一个主题的帖子 (主题及其回复, oa_forum_paste), 按发表时间分页.
 */
public class PasteQuery {

    /** 每行: 行号, id, title, content, author, user_id, publish_time, publish_ip, change_time, is_html */
    private static final int WIDTH = 10;

    /** 请求参数: id 主题编号, start_page 页号 (默认 1) */
    public static ObjPageBean list(HttpServletRequest request, String rows) {
        ObjPageBean bean = new ObjPageBean();
        bean.rows = Integer.parseInt(rows);
        bean.cols = 1;
        String page = request.getParameter("start_page");
        bean.start_page = page == null ? 1 : Integer.parseInt(page);
        String id = request.getParameter("id");
        String[] all = DbQuery.query("select row_number() over (order by publish_time,id),id,title,content,author,user_id,publish_time,"
                + "publish_ip,change_time,is_html from oa_forum_paste where id=? or father=? order by publish_time,id", id, id);
        bean.sum_count = all.length / WIDTH;
        int from = Math.min((bean.start_page - 1) * bean.rows * WIDTH, all.length);
        bean.r = Arrays.copyOfRange(all, from, Math.min(from + bean.rows * WIDTH, all.length));
        return bean;
    }
}
