/*
 * Covers list paging, data-scope filters, popup windows, barcode lookup and table definition
 * scripts against one test database. setUp inserts user zhang of department 001001 in group g1
 * with module permissions, the t_goods and t_lb tables with their definitions and relations, the
 * list t_goods_List with its keyword and department columns, the popups win_goods and win_table,
 * and the bill f_out whose sub-area item reads barcodes. It then clears each cache these classes
 * use. Requests come from request(), which pairs names with values over the shared session that
 * setSession fills.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.PageNavigator;

import org.junit.BeforeClass;
import org.junit.Test;

/** 列表查询, 弹出窗口, 条码查询, 表定义的脚本与检查 */
public class ListPopupTest {
    /**
     * Shared by every request the tests build, so they all see the same login.
     */
    private static HashMap<String, Object> session = new HashMap<String, Object>();

    @BeforeClass
    public static void setUp() {
        TestDb.open("ListPopupTest");
        // Goods g1, g2 and g4 have lrbm 001001 or below, while g3 has 002; the permissions give
        // module m_goods data_qx 3 and m_s0, m_s2 and m_s4 the types 0, 2 and 4, while q5 belongs
        // to g9, a group zhang is not in.
        DbExecutor.execute("insert into xt_yh (id,zhanghao,name,bm_id) values ('u1','zhang','张三','001001')\r\n"
                + "insert into xt_qxz (id,name) values ('g1','销售')\r\n"
                + "insert into xt_yh_qxz (yh_id,qxz_id) values ('u1','g1')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values ('q1','g1','m_goods','3'), ('q2','g1','m_s0','0')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx) values ('q3','g1','m_s2','2',',002,')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values ('q4','g1','m_s4','4'), ('q5','g9','m_s4','0')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g1','t_goods','chbm','noaccess')\r\n"
                + "insert into xt_modul (id,modul_type,display_bill_id) values ('m_goods','3','t_goods_List')\r\n"
                + "insert into xt_tables (id,table_name,display_name,name_col,cpfzhs) values ('t_goods','t_goods','货品','chmc','1')\r\n"
                + "insert into xt_tables (id,table_name,display_name) values ('t_new','t_new','新表')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,colume_type) values ('d1','t_goods',1,'chbm','4'), ('d2','t_goods',2,'chmc','4')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,colume_type,decimal_num) values ('d3','t_goods',3,'dj','2',2)\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,colume_type) values ('d4','t_goods',4,'bz','4'), ('d5','t_new',1,'mc','4')\r\n"
                + "insert into xt_table_relation (id,main_table_name,main_col_name,sub_table_name,sub_table_col_name) values ('r1','t_goods','id','t_order_mx','goods_id'), ('r2','t_goods','lb','t_lb','id')\r\n"
                + "create table t_goods (id varchar(50) primary key, chbm varchar(50), chmc varchar(50), lb varchar(20), dj numeric(19,8), lrbm varchar(50))\r\n"
                + "insert into t_goods values ('g1','LS01','螺丝','001001',1.5,'001001'), ('g2','LS02','螺母','001001',2,'001001001'), ('g3','LS03','螺栓','001001',3,'002'), ('g4','DZ01','垫子','002',4,'001001')\r\n"
                + "create table t_lb (id varchar(20), name varchar(50))\r\n"
                + "insert into t_lb values ('001','五金'), ('001001','紧固件'), ('002','杂项')\r\n"
                + "insert into xt_option_source (id,name,table_name,value_col_name,title_col_name,display_type) values ('lb','类别','t_lb','id','name','2')\r\n"
                // 列表: 按部门列 lrbm 限制数据权限, 关键字列 chbm, chmc
                + "insert into xt_list (id,table_names,qx_bm_cols) values ('t_goods_List','t_goods','lrbm')\r\n"
                + "insert into xt_list_item (id,list_id,row_index,table_name,table_col_name,is_primary_key) values ('l0','t_goods_List',0,'t_goods','id','1')\r\n"
                + "insert into xt_list_item (id,list_id,row_index,table_name,table_col_name,item_title) values ('l1','t_goods_List',1,'t_goods','chbm','编码')\r\n"
                + "insert into xt_list_item (id,list_id,row_index,table_name,table_col_name,item_title,list_value_template) values ('l2','t_goods_List',2,'t_goods','chmc','名称','<b>[chmc]</b>')\r\n"
                + "insert into xt_list_item (id,list_id,row_index,table_name,table_col_name,item_title,is_required_sum) values ('l3','t_goods_List',3,'t_goods','dj','单价','1')\r\n"
                + "insert into xt_list_keyword_item (id,list_id,table_name,table_col_name) values ('k1','t_goods_List','t_goods','chbm'), ('k2','t_goods_List','t_goods','chmc')\r\n"
                // 弹出窗口: 按类别 lb 分类, 动态过滤 dj>=, 来源单据 t_order 时排除 cz_id
                + "insert into xt_popups (id,popup_title,popup_list_title,popup_table_name,option_ids,option_table_col_names,keywords_table_col_names,display_table_col_names,order_by)"
                + " values ('win_goods','选择货品','编码,名称','t_goods','lb','lb','chbm,chmc','chbm,chmc','chbm')\r\n"
                + "insert into xt_popups_dynamic_filter (id,popup_id,column_name,operator) values ('f1','win_goods','dj','>='), ('f2','win_goods','chbm','=')\r\n"
                + "insert into xt_popups (id,popup_title,popup_table_name,display_table_col_names,order_by) values ('win_table','选择表','xt_tables','table_name','description')\r\n"
                + "insert into xt_popups_cz_transfer (id,popup_id,czbm,new_table_sql) values ('z1','win_goods','t_order','id<>''cz_id''')\r\n"
                // 条码录入: 出库单明细的货品项目
                + "insert into xt_modul (id,display_bill_id) values ('m_out_add','f_out')\r\n"
                + "insert into xt_bills (id) values ('f_out')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,area_order,table_name) values ('a1','f_out','0',1,'t_out'), ('a2','f_out','1',2,'t_out_mx')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name) values ('i1','a2',1,'sl')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,popup_id,txm_cols) values ('i2','a2',2,'goods_id','win_goods','chmc,dj')\r\n"
                + "update xt_bill_area_item set popup_filter='lb=lb' where id='i2'");
        // Logs zhang in before any request is built.
        setSession("zhang");
        // Each cache is cleared so that it is rebuilt from the rows above.
        CodeTable.clear();
        AccessChecker.clear();
        TableDefCache.clearCache();
        TableRelationCache.resetCache();
        BillDefineCache.clear();
        FormCache.clearForms();
        BillModuleFactory.clear();
    }

    @Test
    public void listPageGivesRowsAndTotalWithKeywordAndTheCountSqlAgrees() {
        HttpServletRequest request = request("keyword", "螺");
        ListForm form = BillModuleFactory.loadForm("t_goods_List");
        // Keyword 螺 is searched in the keyword columns chbm and chmc.
        PageNavigator nav = SqlQueryBuilder.queryPage(form, request, true);
        // 关键字 "螺" 的 g1, g2, g3 中 g3 不在用户部门 (001001 及下级) 内; 按主键倒序
        assertEquals(2, nav.recordCount);
        // extras is flat with five values per row: row number, id, chbm, chmc and dj. So indexes 1
        // to 3 are g2's fields, and index 6 is the second row's id, g1.
        assertEquals("g2,LS02,螺母", nav.extras[1] + "," + nav.extras[2] + "," + nav.extras[3]);
        assertEquals("g1", nav.extras[6]);
        // The count query ends with the row count 2, and index 3 holds the dj total asked for by
        // is_required_sum: 2 + 1.5 = 3.5.
        String[] count = DbQuery.query(SqlQueryBuilder.buildCountSql(form, request));
        assertEquals("2", count[count.length - 1]);
        assertEquals(new java.math.BigDecimal("3.5"), new java.math.BigDecimal(count[3]).stripTrailingZeros());
        // The query is stored in xt_sql_bak under form.sqlKey, with its first page and select
        // list.
        assertArrayEquals(new String[] { "1", "t_goods.id,t_goods.chbm,t_goods.chmc,t_goods.dj," },
                DbQuery.query("select pageStart,items from xt_sql_bak where id=?", form.sqlKey));
        // An empty keyword still keeps the department scope, giving g1, g2 and g4.
        assertEquals(3, SqlQueryBuilder.queryAllRows(form, request("keyword", "")).recordCount);
    }

    @Test
    public void groupedListOrderedByTheCustomOrderAlone() {
        ListForm form = BillModuleFactory.loadForm("t_goods_List");
        form.isGroup = "1";
        // Only dj is kept as a field.
        ColumnDef.applyFields(form.columns, new String[] { "dj" });
        form.customOrder = new ListForm.Sort();
        form.customOrder.orderBy = "t_goods.dj desc";
        PageNavigator nav = SqlQueryBuilder.queryPage(form, request(), true);
        // With grouping on, the page holds the dj total of the three visible goods: 1.5 + 2 + 4 =
        // 7.5.
        assertEquals(new java.math.BigDecimal("7.5"), new java.math.BigDecimal((String) nav.extras[1]).stripTrailingZeros());
    }

    @Test
    public void listSortsByTheChosenColumnAndRendersTitlesAndValues() {
        ListForm form = BillModuleFactory.loadForm("t_goods_List");
        // The extra filter dj<4 with sorting by chbm ascending leaves LS01 then LS02, since DZ01
        // has dj 4.
        form.init("", "t_goods.dj<4", "", "m_goods", request("sort_col", "t_goods.chbm", "sort_type", "asc"));
        String html = form.render(request());
        // The id column, flagged as primary key, gets no header and no cell before LS01.
        assertTrue(html, html.startsWith("<table class='x_list_table'><tr><th>编码</th><th>名称</th><th>单价</th></tr><tr><td>LS01</td>"));
        assertTrue(html.indexOf("LS02") > 0 && html.indexOf("DZ01") < 0);
    }

    @Test
    public void dataScopeOfTheWidestGroupRule() {
        HttpServletRequest request = request();
        String[] depts = { "bm" }, users = { "ry" };
        // Module m_goods has data_qx 3, which, applied to the list's column lrbm, keeps the user's
        // department 001001 and those under it.
        assertEquals(" (lrbm like '001001%') ", SqlQueryBuilder.getDisplayBillFilter("t_goods", request));
        // data_qx 0 limits rows to the user's own id in the users column.
        assertEquals(" (ry='u1') ", FilterBuilder.buildFilter(depts, users, null, null, request, "m_s0", ""));
        // data_qx 2 lists the departments of data_tdbmsqx ',002,', empty pieces included.
        assertEquals(" (bm in ('','002','')) ", FilterBuilder.buildFilter(depts, users, null, null, request, "m_s2", ""));
        // data_qx 4 imposes no limit, and q5 of group g9 does not count for zhang.
        assertEquals(" 1=1 ", FilterBuilder.buildFilter(depts, users, null, null, request, "m_s4", ""));
        // A module with no permission row also gets no limit.
        assertEquals(" 1=1 ", FilterBuilder.buildFilter(depts, users, null, null, request, "none", ""));
        // 引用货品的明细只列出可见货品的行
        assertEquals("1=1  and t_order_mx.goods_id in ( 'notfind','g1','g2','g4')", SqlQueryBuilder.getRelationFilter("t_order_mx", request));
    }

    @Test
    public void popupListsOptionRowsByCategoryKeywordAndDynamicFilterAndBringsColumns() {
        PopupConfig popup = new PopupConfig();
        popup.loadPopup("win_goods");
        // The queries below run on the copy.
        popup = popup.copy();
        // g1 fails dj >= 2 and g4 is in category 002; the single row left is g2.
        HashMap result = popup.queryDisplayAndBring(request("category", "001001", "keywords", "螺", "dj", "2", "bringinitems", "chmc,dj"), "display");
        PageNavigator display = (PageNavigator) result.get("display");
        PageNavigator bring = (PageNavigator) result.get("bring");
        assertEquals(1, display.recordCount);
        // 显示列 chbm, chmc (按列表的显示模板) 及主键; 带回列 chmc, dj 及主键, 均以行号开头
        assertArrayEquals(new String[] { "1", "LS02", "<b>螺母</b>", "g2" }, display.extras);
        // Bring rows hold the row number, chmc, dj and id.
        assertEquals("g2", bring.extras[3]);
        assertEquals(2.0, Double.parseDouble((String) bring.extras[2]), 0);
        // 来源单据 t_order 的转换条件
        result = popup.queryDisplayAndBring(request("category", "001001", "czbm", "t_order", "cz_id", "g1"), "bring");
        assertArrayEquals(new String[] { "1", "g2" }, ((PageNavigator) result.get("bring")).extras);
        // Only ids listed in ",g1,g2,g9," are kept, and g9 does not exist.
        assertEquals(2, popup.queryRows(request("dj", "1", "bringinitems", "chmc"), ",g1,g2,g9,").recordCount);
    }

    @Test
    public void popupValuesMissingFromTheRequestAreEmpty() {
        PopupConfig popup = new PopupConfig();
        popup.loadPopup("win_goods");
        // With no dj value the dynamic filters add nothing, so all four goods come back.
        assertEquals(4, popup.queryRows(request("bringinitems", "chmc"), null).recordCount);
        // [x] x, with rep_item x absent from the request, yields an empty value after chmc.
        assertEquals("", popup.queryRows(request("dj", "2", "bringinitems", "chmc,[x] x", "rep_item", "x"), null).extras[2]);
        // rep_item 的 b 不取 a 的值, 动态过滤 chbm 不取 dj 的值
        HashMap result = popup.queryDisplayAndBring(request("keywords", "LS01", "dj", "1", "bringinitems", "[a] a,[b] b,[chbm] c", "rep_item", "a,b", "a", "x"), "bring");
        // The row number, then a taken from the request, b and c empty, then id g1; LS01 passes dj
        // >= 1.
        assertArrayEquals(new String[] { "1", "x", "", "", "g1" }, ((PageNavigator) result.get("bring")).extras);
        // 按 description 列排序
        popup = new PopupConfig();
        popup.loadPopup("win_table");
        // Both rows of xt_tables, t_goods and t_new.
        assertEquals(2, ((PageNavigator) popup.queryDisplayAndBring(request("bringinitems", "table_name"), "display").get("display")).recordCount);
    }

    @Test
    public void popupCategoriesColumnsAndDistinctValues() {
        PopupConfig popup = new PopupConfig();
        popup.loadPopup("win_goods");
        String html = popup.categoryOptionsHtml(request("category", "001001"));
        // The category shows its parent path 五金/紧固件 and is selected from the request.
        assertTrue(html, html.indexOf("<option value=\"001001\"selected>  &nbsp;&nbsp; 五金/紧固件</option>") > 0);
        assertTrue(PopupConfig.deptOptionsHtml(request()).startsWith("部门 <select name=\"bm_id\""));
        HttpServletRequest request = request();
        // With no choice in the request the popup selects chmc, whose title 名称 sits at index 1 of
        // its list titles 编码,名称.
        assertArrayEquals(new String[] { "chmc" }, popup.selectedNames(request));
        assertArrayEquals(new String[] { "名称" }, popup.selectedTitles(request));
        assertArrayEquals(new int[] { 1 }, popup.selectedIndexes(request));
        // The distinct lb values come back in no fixed order, so they are sorted before comparing.
        String[] lb = popup.distinctValues("lb", "1=1", request);
        Arrays.sort(lb);
        assertArrayEquals(new String[] { "001001", "002" }, lb);
        try {
            popup.loadPopup("none");
            fail();
        } catch (Exception e) {
            assertEquals("没有找到此弹出：none", e.getMessage());
        }
    }

    @Test
    public void barcodeGivesTheFocusItemColumnsOrNotFound() {
        // Barcode LS01 on item i2 returns the item's txm_cols, chmc and dj, each led by $^#, with
        // dj at its two defined decimals.
        assertEquals("$^#螺丝$^#1.50$^#", TxmQueryHelper.queryTxm(request("modul_id", "m_out_add", "txm", "LS01")));
        assertEquals("TXM NotFound!", TxmQueryHelper.queryTxm(request("modul_id", "m_out_add", "txm", "XX")));
        // 货品表没有 ch_id 列, 按 id 重查时仍按项目的过滤 lb
        assertEquals("TXM NotFound!", TxmQueryHelper.queryTxm(request("modul_id", "m_out_add", "txm", "LS01", "lb", "002")));
        // DZ01 is in category 002, so the same filter finds it.
        assertEquals("$^#垫子$^#4.00$^#", TxmQueryHelper.queryTxm(request("modul_id", "m_out_add", "txm", "DZ01", "lb", "002")));
    }

    @Test
    public void tableDefineScriptsAndColumnChecks() {
        // t_goods is already defined, so a 0 is appended; t_x is free and kept as it is.
        assertEquals("t_goods0", TableDefine.uniqueTableName("t_goods"));
        assertEquals("t_x", TableDefine.uniqueTableName("t_x"));
        TableDefine td = TableDefCache.getTableDefine("t_goods");
        // The script first deletes the existing definition rows.
        assertTrue(td.toSqlScript().startsWith("delete xt_tables where table_name = 't_goods'\r\n"));
        // 表已存在: 加表中没有的列
        String alter = td.buildSchemaSql();
        // Table t_goods exists without bz, so the script only adds that column, as varchar(200)
        // with an empty default.
        assertTrue(alter, alter.startsWith("alter table t_goods add ") && alter.endsWith("bz   varchar(200) not null default '' \r\n "));
        String create = TableDefCache.getTableDefine("t_new").buildSchemaSql();
        // t_new has no table yet, so it gets a create script that starts with id varchar(50).
        assertTrue(create, create.startsWith("create table t_new  (   id   varchar(50)"));
        DbExecutor.execute(alter + create);
        // Once both scripts have run, each build gives only whitespace, as every defined column
        // now exists.
        assertEquals(" \r\n ", td.buildSchemaSql());
        assertEquals(" \r\n ", TableDefCache.getTableDefine("t_new").buildSchemaSql());
        // lrr is accepted though it is not among the defined columns, and so is a function applied
        // to a column.
        assertTrue(td.isValidColumn("chmc") && td.isValidColumn("lrr") && td.isValidColumn("upper(chmc)"));
        assertFalse(td.isValidColumn("nope"));
        try {
            td.checkColumns("chmc,nope");
            fail();
        } catch (Exception e) {
            // The message names the table and the unknown column.
            assertEquals("在[t_goods]表中[nope]字段不存在！", e.getMessage());
        }
        // The joins follow relations r1 (id to goods_id) and r2 (lb to id), in the order of the
        // given tables.
        assertEquals("t_goods  left join t_order_mx on  t_goods.id=t_order_mx.goods_id  left join t_lb on  t_goods.lb=t_lb.id",
                TableDefine.buildJoinSql("t_goods", new String[] { "t_goods", "t_order_mx", "t_lb" }));
        assertTrue(td.isPcVisible());
    }

    /** 会话中的登录用户 */
    static void setSession(String zhanghao) {
        // User info and groups are read from the database for the given account.
        session.put("userInfo", UserContext.queryUserInfo(zhanghao, "10.0.0.5"));
        session.put("userQxz", UserContext.queryUserPermissions(zhanghao));
    }

    /** 请求: 参数 name, value 相间, 会话为登录用户 */
    static HttpServletRequest request(String... params) {
        return TestRequest.of(session, params);
    }
}
