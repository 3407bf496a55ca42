package com.lf.lfbase.service;

import com.lf.lfbase.forum.CategoryTree;
import com.lf.lfbase.forum.PasteQuery;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import com.lf.util.ObjPageBean;

import javax.servlet.http.HttpServletRequest;

/**
 * Service class for forum operations.
 * Handles paste management, category management, and list operations.
 */
public class ForumService {

    /** Retrieves the JavaScript for the category tree view. */
    public static String getTreeViewScript() {
        return CategoryTree.getScript();
    }

    /** Retrieves the JavaScript for the category tree view filtered by request context. */
    public static String getTreeViewScriptForWeb(HttpServletRequest request) {
        return CategoryTree.getScript(request);
    }

    /** Adds a forum category. */
    public static void addCategory(HttpServletRequest request) {
        CategoryTree.add(request);
    }

    /** Updates a forum category. */
    public static void updateCategory(HttpServletRequest request) {
        CategoryTree.update(request);
    }

    /** Deletes a forum category. */
    public static void deleteCategory(HttpServletRequest request) {
        CategoryTree.delete(request);
    }

    /** Retrieves details of a forum category node. */
    public static String[] getCategoryNode(HttpServletRequest request) {
        return CategoryTree.getNode(request);
    }

    /** Retrieves a paginated list of paste titles based on the provided request and rows count. */
    public static ObjPageBean getPasteTitleList(HttpServletRequest request, String rows) {
        // rows must hold a whole number; a null or non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        ObjPageBean bean = new ObjPageBean();

        bean.rows = Integer.valueOf(rows);
        bean.cols = 1;
        // A missing start_page means the first page. A non-numeric value throws.
        bean.start_page = request.getParameter("start_page") == null ? 1 : Integer.valueOf(request.getParameter("start_page")).intValue();
        // The -1 default is only a placeholder, since the total returned by queryPage replaces it
        // below.
        bean.sum_count = request.getParameter("sum_count") == null ? -1 : Integer.valueOf(request.getParameter("sum_count")).intValue();

        String sql = "  select TOP 99999999 a.id,a.title,a.author,a.publish_time,a.clicked,";
        // Self-join. Each top-level post a is grouped with b rows that are either its replies or
        // the post itself. x counts replies: the self row adds 0 and each reply adds 1, so a post
        // with 3 replies gives x='3'.
        sql += " convert(varchar(255),sum(case when  b.father='0' then 0 else 1 end)) x,";
        // y is the latest reply time, or '' when there are no replies. z is the stored size of the
        // content.
        sql += " max(case when  b.father='0' then '' else b.publish_time end) y,DATALENGTH(a.content) z,a.publish_ip";
        sql += "   from oa_forum_paste a,oa_forum_paste b  where  ";
        sql += "  a.cid='" + escapeQuotes(request.getParameter("cid")) + "' ";
        // Matching the post's own row keeps a post with no replies in the result as a group of
        // one.
        sql += "  and a.father='0' and (a.id=b.father or (b.father='0' and a.id=b.id)) ";
        sql += "  group by a.id,a.title,a.author,a.publish_time,a.clicked,DATALENGTH(a.content),a.publish_ip     ";
        sql += " order by a.publish_time desc  ";

        // The code reads arr[0][0] as the total row count and arr[1] as the rows of the requested
        // page.
        String[][] arr = DbQuery.queryPage(sql, bean.start_page, bean.rows);

        bean.sum_count = Integer.parseInt(arr[0][0]);
        bean.r = arr[1];

        return bean;
    }

    /** Inserts a new paste into the forum with the data from the request. */
    public static void addPaste(HttpServletRequest request) {
        // The value list must follow this column order. clicked starts at 0 and
        // change_time/change_ip start empty.
        String sql = "insert into oa_forum_paste (id,cid,title,content,author,clicked,user_id,publish_time,publish_ip,father,change_time,change_ip,is_html,c1,c2,c3,c4,c5) values(";
        sql += "'" + StringUtil.newId() + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("cid")) + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("title")) + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("content")) + "',";
        // Author and user_id come from the session. An absent attribute is concatenated as the
        // text "null".
        sql += "'" + request.getSession().getAttribute("zhanghao") + "',";
        sql += "0,";
        sql += "'" + request.getSession().getAttribute("userId") + "',";
        sql += "'" + StringUtil.currentTime() + "',";
        sql += "'" + request.getRemoteAddr() + "',";
        // Without a father parameter the paste is stored as top-level ('0'). A reply carries its
        // parent's id.
        sql += "'" + (request.getParameter("father") == null ? "0" : escapeQuotes(request.getParameter("father"))) + "',";
        sql += "'',";
        sql += "'',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("ishtml")) + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("c1")) + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("c2")) + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("c3")) + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("c4")) + "',";
        sql += "'" + StringUtil.escapeSql(request.getParameter("c5")) + "')";
        DbExecutor.execute(sql);
    }

    /** Updates a paste in the forum with new data from the request. */
    public static void updatePaste(HttpServletRequest request) {
        String userId = (String) request.getSession().getAttribute("userId");
        String userName = (String) request.getSession().getAttribute("zhanghao");

        String sql = "update oa_forum_paste set ";
        sql += " title='" + StringUtil.escapeSql(request.getParameter("title")) + "',";
        sql += " content='" + StringUtil.escapeSql(request.getParameter("content")) + "',";
        sql += " change_time='" + StringUtil.currentTime() + "' ";
        // The join lets the row change only when the session user is admin or admin1 of the
        // paste's category, or wrote the paste. Otherwise no row is touched and nothing reports
        // it.
        sql += " from oa_forum_category ";
        sql += " where (oa_forum_category.admin='" + userName + "' or oa_forum_category.admin1='" + userName + "'";
        sql += " or oa_forum_paste.user_id='" + userId + "')";
        sql += " and oa_forum_category.cid=oa_forum_paste.cid and oa_forum_paste.id='" + StringUtil.escapeSql(request.getParameter("id")) + "'";
        DbExecutor.execute(sql);
    }

    /** Deletes a paste from the forum by ID, subject to user permissions. */
    public static void deletePaste(String pasteId, HttpServletRequest request) {
        String userId = (String) request.getSession().getAttribute("userId");
        String userName = (String) request.getSession().getAttribute("zhanghao");

        // Same permission join as the update: a user with no rights deletes zero rows silently.
        String sql = "delete  oa_forum_paste from oa_forum_category ";
        sql += " where (oa_forum_category.admin='" + userName + "' or oa_forum_category.admin1='" + userName + "'";
        sql += " or oa_forum_paste.user_id='" + userId + "')";
        sql += " and oa_forum_category.cid=oa_forum_paste.cid and oa_forum_paste.id='" + escapeQuotes(pasteId) + "'";
        DbExecutor.execute(sql);
    }

    /** Retrieves a paginated list of pastes based on the provided request and rows count. */
    public static ObjPageBean getPasteList(HttpServletRequest request, String rows) {
        return PasteQuery.list(request, rows);
    }

    /** Retrieves the details of a specific paste by ID. */
    public static String[] getPasteDetail(HttpServletRequest request) {
        String sql = "select id,cid,title,content,author,clicked,user_id,publish_time,publish_ip,father,change_time,change_ip,is_html,c1,c2,c3,c4,c5 from oa_forum_paste where id='";
        sql += StringUtil.escapeSql(request.getParameter("id"));
        sql += "'";
        return DbQuery.query(sql);
    }

    /** Doubles single quotes so the value stays inside its SQL string literal; null stays null. */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
