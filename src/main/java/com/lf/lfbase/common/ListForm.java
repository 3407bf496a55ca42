package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.messaging.PageNavigator;
import com.lf.lfbase.messaging.StringUtil;

/**
 * 列表页: 由列表定义 (xt_list, xt_list_item, xt_list_keyword_item) 生成 (BillModuleFactory.loadForm),
 * SqlQueryBuilder 按它生成查询.
 */
public class ListForm {
    /** 列表ID (xt_list.id) */
    public String template = "";
    /** 列表的表, 第一个为主表 */
    public String[] tables = new String[0];
    /** ColumnDef, 按 row_index */
    public ArrayList columns = new ArrayList();
    /** 关键字查询的列 */
    public ColumnDef[] searchColumns;
    /** 数据权限 (FilterBuilder.buildFilter) 的部门列 (qx_bm_cols), 人员列 (qx_ry_cols) 及另两组参数 */
    public String[] deptColumns, userColumns, filterScope, filterRoles;
    /**
     * Kept as a string, taken from AppConfig.defaultPageSize when the form is created.
     */
    public String pageSize = String.valueOf(AppConfig.defaultPageSize);
    /** "1" 为分组统计的列表 */
    public String isGroup = "0";
    /** 本次查询保存在 xt_sql_bak 中的ID */
    public String sqlKey = "";
    /** 代替主表的 SQL; 没有时为 null */
    public JoinSource queryOptions;
    /** 固定条件 */
    public Filter permissionFilter = new Filter();
    /** 模块ID (数据权限按此模块) */
    public String modulId = "";
    public String extraWhere = "";
    /** "1" 时只列出启用的记录 */
    public String enabledFlag = "";
    /** 最近一次生成的查询条件 */
    public String whereClause = "";
    /** 用户选择的排序 */
    public Sort sortSpec = new Sort();
    /** 自定义排序; 没有时为 null */
    public Sort customOrder;
    public String primaryKey = "id";
    /** 3 为嵌在单据页中 (不要分页条) */
    public int displayMode;
    /**
     * null until init runs.
     */
    private SelectedValue selected;

    /** 列表的固定条件: 其中 userid, bmid 换为当前用户及其部门 */
    public static class Filter {
        public String text = "";

        public String toSql(UserContext user) {
            return StringUtil.replace(StringUtil.replace(text, "userid", user.userId), "bmid", user.deptCode);
        }
    }

    /** 排序: 列 (columnName) 与方向; orderBy 为整个排序子句 */
    public static class Sort {
        public String sortKeyName = "", column = "", order = "", orderBy = "";
    }

    /** 按请求准备查询: 附加条件, 模块, 排序 (参数 sort_col, sort_type), 左侧树选中的值 */
    public void init(String title, String extraWhere, String url, String modulId, HttpServletRequest request) {
        this.extraWhere = extraWhere;
        this.modulId = modulId;
        sortSpec.sortKeyName = StringUtil.normalize(request.getParameter("sort_col"));
        // column starts equal to sortKeyName; both are "" when sort_col is absent.
        sortSpec.column = sortSpec.sortKeyName;
        sortSpec.order = StringUtil.normalize(request.getParameter("sort_type"));
        // Needs at least one table, or tables[0] throws.
        selected = SelectedValue.fromRequest(request, tables[0]);
    }

    /** 左侧树选中的值; init 之前为 null */
    public SelectedValue getFilterValue() {
        return selected;
    }

    /** 用户选择的排序, 没有时为 "" */
    public String getOrderBy() {
        // Example: column "name" with order "desc" gives "name desc". An empty order leaves a
        // trailing space.
        return StringUtil.isEmpty(sortSpec.column) ? "" : sortSpec.column + " " + sortSpec.order;
    }

    /** 列表一页的 HTML (主键列和隐藏列不显示) */
    public String render(HttpServletRequest request) {
        PageNavigator nav = SqlQueryBuilder.queryPage(this, request, true);
        // Each result row has one extra leading value before the columns, hence the + 1 here and
        // the r + 1 + i offset.
        int stride = columns.size() + 1;
        StringBuffer html = new StringBuffer("<table class='x_list_table'><tr>");
        for (int i = 0; i < columns.size(); i++) {
            if (isVisible(i))
                html.append("<th>" + ((ColumnDef) columns.get(i)).title + "</th>");
        }
        html.append("</tr>");
        // Only complete rows are rendered, and a trailing partial row is ignored.
        for (int r = 0; r + stride <= nav.extras.length; r += stride) {
            html.append("<tr>");
            for (int i = 0; i < columns.size(); i++) {
                if (isVisible(i))
                    html.append("<td>" + nav.extras[r + 1 + i] + "</td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
        return displayMode == 3 ? html.toString() : html + nav.buildPageNav();
    }

    private boolean isVisible(int i) {
        ColumnDef c = (ColumnDef) columns.get(i);
        // Any value other than "1" counts as not key and not hidden.
        return !c.isKey.equals("1") && !c.hidden.equals("1");
    }
}
