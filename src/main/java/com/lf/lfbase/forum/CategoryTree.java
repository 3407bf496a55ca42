/*
 * Reads oa_forum_category to build a dTree JavaScript tree, and adds, updates, deletes and reads
 * single categories from request parameters. Tree text passes through jsEscape. Writes go through
 * DbExecutor with bound parameters, and absent parameters become "" via param.
 */
package com.lf.lfbase.forum;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 论坛分类树 (oa_forum_category): 树视图脚本, 分类的增加, 修改, 删除.
 * 请求参数: cid 分类编号, name 名称, father 上级分类 (顶层为 0), admin / admin1 版主账号.
 */
public class CategoryTree {

    /** 分类管理页的树视图脚本: 点击节点以 cid 重新打开本页 */
    public static String getScript() {
        // A relative link, so clicking a node reloads the current page with that cid.
        return script("?cid=");
    }

    /** 论坛页的树视图脚本: 点击节点以 cid 打开请求的页面 (该分类的主题列表) */
    public static String getScript(HttpServletRequest request) {
        return script(request.getRequestURI() + "?cid=");
    }

    /** dTree 脚本: 根节点 0, 每个分类挂在其上级下 */
    private static String script(String link) {
        String[] r = DbQuery.query("select cid,father,name from oa_forum_category order by cid");
        // Node 0 is the root; top-level categories store father 0 and hang under it.
        StringBuilder sb = new StringBuilder("var tree = new dTree('tree');\r\ntree.add('0','-1','论坛');\r\n");
        // Each row is a cid, father, name triple, so the index steps by three.
        for (int i = 0; i < r.length; i += 3) {
            String cid = StringUtil.jsEscape(r[i]);
            sb.append("tree.add('" + cid + "','" + StringUtil.jsEscape(r[i + 1]) + "','" + StringUtil.jsEscape(r[i + 2]) + "','" + link + cid + "');\r\n");
        }
        return sb.append("document.write(tree);\r\n").toString();
    }

    public static void add(HttpServletRequest request) {
        // A missing father makes the new category top-level (0); the new cid comes from
        // StringUtil.newId.
        String father = request.getParameter("father");
        DbExecutor.execute("insert into oa_forum_category (cid,name,father,admin,admin1) values (?,?,?,?,?)", StringUtil.newId(),
                param(request, "name"), father == null ? "0" : father, param(request, "admin"), param(request, "admin1"));
    }

    public static void update(HttpServletRequest request) {
        // Father is left unchanged, so an update never moves a category in the tree.
        DbExecutor.execute("update oa_forum_category set name=?,admin=?,admin1=? where cid=?",
                param(request, "name"), param(request, "admin"), param(request, "admin1"), param(request, "cid"));
    }

    public static void delete(HttpServletRequest request) {
        DbExecutor.execute("delete from oa_forum_category where cid=?", param(request, "cid"));
    }

    /** 分类记录: cid, name, father, admin, admin1 */
    public static String[] getNode(HttpServletRequest request) {
        return DbQuery.query("select cid,name,father,admin,admin1 from oa_forum_category where cid=?", param(request, "cid"));
    }

    private static String param(HttpServletRequest request, String name) {
        return StringUtil.normalize(request.getParameter(name));
    }
}
