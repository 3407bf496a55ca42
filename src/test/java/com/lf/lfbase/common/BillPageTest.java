/*
 * Renders bill overview pages, bill trees, print templates and bill copies, and builds write-back
 * updates, all over one database seeded in setUp. Requests come from ListPopupTest.request, with
 * the session set through ListPopupTest.setSession for zhang. After seeding, every cache the
 * tested code reads is cleared. The seed models an order table with detail rows, an outbound table
 * whose czbm and cz_id point back to an order, and a self-linked node table for the trees.
 */
package com.lf.lfbase.common;

import static com.lf.lfbase.common.ListPopupTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.db.DbExecutor;

import org.junit.BeforeClass;
import org.junit.Test;

/** 单据总览, 单据树, 打印模板, 单据复制, 回写来源单据 */
public class BillPageTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("BillPageTest");
        // Ids o'3 and q'1 contain a single quote. Outbound x1 points at order o1, while x2 has an
        // empty czbm and a missing o9. g1 holds data_qx 4 on m_gone, which has no xt_modul row.
        DbExecutor.execute("insert into xt_yh (id,zhanghao,name,bm_id) values ('u1','zhang','张三','001001')\r\n"
                + "insert into xt_qxz (id,name) values ('g1','销售')\r\n"
                + "insert into xt_yh_qxz (yh_id,qxz_id) values ('u1','g1')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values ('q1','g1','m_out_list','4')\r\n"
                + "insert into xt_tables (id,table_name,display_name,name_col,type) values ('t_order','t_order','订单','djh','01')\r\n"
                + "insert into xt_tables (id,table_name,display_name,name_col,type,czbz) values ('t_out','t_out','出库','djh','02','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,colume_type) values ('d1','t_order',1,'djh','4'), ('d2','t_order',2,'je','2'), ('d3','t_out',1,'djh','4')\r\n"
                + "insert into xt_table_relation (id,main_table_name,main_col_name,sub_table_name,sub_table_col_name) values ('r1','t_order','id','t_order_mx','fid')\r\n"
                + "create table t_order (id varchar(50) primary key, djh varchar(50), zt varchar(10))\r\n"
                + "create table t_order_mx (id varchar(50) primary key, fid varchar(50), goods_id varchar(50), sl int)\r\n"
                + "create table t_out (id varchar(50) primary key, djh varchar(50), czbm varchar(50), cz_id varchar(50), czhxzd varchar(50))\r\n"
                + "insert into t_order values ('o1','D001','0'), ('o2','D002','0'), ('o''3','D003','0')\r\n"
                + "insert into t_order_mx values ('m1','o1','g1',5), ('m2','o1','g2',8), ('m3','o2','g1',-1)\r\n"
                + "insert into t_out values ('x1','C001','t_order','o1','zt'), ('x2','C002','','o9','zt')\r\n"
                // 订单表单与出库表单, 模块
                + "insert into xt_bills (id) values ('f_order'), ('f_out')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,area_order,table_name,table_prefix,modul_id) values ('a1','f_order','0',1,'t_order','dd','dd')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,area_order,table_name,table_prefix) values ('a2','f_order','1',2,'t_order_mx','mx'), ('a3','f_out','0',1,'t_out','ck')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,area_order,table_name,table_prefix,order_by) values ('a4','f_out','1',2,'t_out_mx','mx','sl desc')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,item_name,colume_name,is_hidden) values ('i1','a1',1,'ID','id','1')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,item_name,colume_name) values ('i2','a1',2,'单号','djh')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name) values ('i3','a2',1,'goods_id'), ('i4','a2',2,'sl')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,item_name,colume_name) values ('i5','a3',1,'单号','djh')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name) values ('i6','a3',2,'czbm'), ('i7','a3',3,'cz_id'), ('i8','a4',1,'goods_id'), ('i9','a4',2,'sl')\r\n"
                + "insert into xt_modul (id,display_bill_id) values ('m_order','f_order')\r\n"
                + "insert into xt_modul (id,display_bill_id,link_addr) values ('m_out_list','t_out_List','/list.jsp')\r\n"
                + "insert into xt_modul (id,display_bill_id) values ('m_copy','xt_bc_t_order'), ('m_red','xt_bc_ch_t_order')\r\n"
                // 订单总览: 相关的出库单列表只显示单号
                + "insert into xt_bill_lists (id,title,modul_id) values ('f_order','订单总览','m_order')\r\n"
                + "insert into xt_bill_lists_items (id,bill_lists_id,modul_id,field_names) values ('b1','f_order','m_out_list','djh')\r\n"
                // 模块已删除的相关列表不显示
                + "insert into xt_bill_lists_items (id,bill_lists_id,modul_id,field_names) values ('b2','f_order','m_gone','djh')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values ('q2','g1','m_gone','4')\r\n"
                + "insert into xt_list (id,table_names) values ('t_out_List','t_out')\r\n"
                + "insert into xt_list_item (id,list_id,row_index,table_name,table_col_name,is_primary_key) values ('l0','t_out_List',0,'t_out','id','1')\r\n"
                + "insert into xt_list_item (id,list_id,row_index,table_name,table_col_name,item_title) values ('l1','t_out_List',1,'t_out','czbm','来源'), ('l2','t_out_List',2,'t_out','djh','单号')\r\n"
                // 订单复制为出库单; 红字订单 (数量取负)
                + "insert into xt_bill_copy (id,source_table,target_table,source_cols,target_cols,source_sub_table,source_sub_cols,target_sub_cols,target_bill_id,readonly_cols)"
                + " values ('xt_bc_t_order','t_order','t_out','djh,''t_order'',id','djh,czbm,cz_id','t_order_mx','goods_id,sl','goods_id,sl','f_out','djh')\r\n"
                + "insert into xt_bill_copy (id,source_table,target_table,source_cols,target_cols,source_sub_table,source_sub_cols,target_sub_cols,target_bill_id)"
                + " values ('xt_bc_ch_t_order','t_order','t_order','djh','djh','t_order_mx','-1*sl,goods_id','sl,goods_id','f_order')\r\n"
                + "insert into xt_bill_tree_relate (id,source_table,target_table,source_to_target_filter) values ('tr1','t_order','t_out','czbm=''t_order'' and cz_id=''pkvalue''')\r\n"
                // 单据树: t_node 由 czbm, cz_id 指向来源; src2 为第二个来源
                + "insert into xt_tables (id,table_name,display_name,name_col,type,czbz) values ('t_node','t_node','节点','mc','03','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,colume_type) values ('d4','t_node',1,'mc','4')\r\n"
                + "create table t_node (id varchar(50) primary key, mc varchar(50), czbm varchar(50), cz_id varchar(50), src2 varchar(50))\r\n"
                + "insert into xt_bill_tree_relate (id,source_table,target_table,source_to_target_filter,target_to_source_filter) values ('tr2','t_node','t_node','czbm=''t_node'' and cz_id=''pkvalue''','')"
                + ", ('tr3','t_node','t_node','','id in (select src2 from t_node where id=''pkvalue'')')\r\n"
                + "insert into t_node (id,czbm,cz_id,src2) values ('n1','',null,null), ('n2','t_node','n1',null), ('n3','t_node','n1',null), ('n4','t_node','n2',null), ('n5','t_node','n4',null)"
                + ", ('q''1','',null,null), ('q2','t_node','q''1',null)"
                + ", ('r','',null,null), ('ra','t_node','r',null), ('rd','t_node','r',null), ('rc','t_node','rd',null), ('rb','t_node','rc',null), ('rx','t_node','ra','rb')\r\n"
                // 打印模板: 标题, 表头, 主体 (标题样式一行, 值样式一行), 表尾
                + "insert into xt_bills_template (id,bill_id,width,maincol,print_type,logo) values ('tp1','f_order','600px','2','1','logo.png')\r\n"
                + "insert into xt_bills_template_item (id,template_id,item_name,item_title,area) values ('p1','tp1','title','销售订单','title')\r\n"
                + "insert into xt_bills_template_item (id,template_id,item_name,item_title,item_order,area) values ('p2','tp1','djh','单据号码A','1','head')\r\n"
                + "insert into xt_bills_template_item (id,template_id,item_name,item_title,item_order,area,white_space) values ('p3','tp1','djh','单号','1','main','nowrap')\r\n"
                + "insert into xt_bills_template_item (id,template_id,item_name,area,type,color) values ('p4','tp1','djh','main','1','red')\r\n"
                + "insert into xt_bills_template_item (id,template_id,item_name,item_title,item_order,area) values ('p5','tp1','je','金额','2','main')\r\n"
                + "insert into xt_bills_template_item (id,template_id,item_name,area,type) values ('p6','tp1','je','main','1')\r\n"
                + "insert into xt_bills_template_item (id,template_id,item_name,item_title,area) values ('p7','tp1','zdr','制单人','foot')");
        ListPopupTest.setSession("zhang");
        // All caches are emptied so that nothing loaded from another test class's database is
        // used.
        CodeTable.clear();
        AccessChecker.clear();
        TableDefCache.clearCache();
        TableRelationCache.resetCache();
        TreeRelateCache.clear();
        BillDefineCache.clear();
        FormCache.clearForms();
        BillModuleFactory.clear();
        CopyCache.clearCaches();
    }

    @Test
    public void billPageShowsTheBillAndItsRelatedList() {
        // Order o1 is opened through modul m_order, whose bill f_order gets a save button and a
        // print call. The detail link uses dd_detailModul, and dd is both the prefix and the
        // modul_id of the main area.
        String html = BillPageBuilder.buildBillPage(request("modul_id", "m_order", "id", "o1"));
        assertTrue(html, html.indexOf("value='保存'") > 0 && html.indexOf("print_bill('f_order')") > 0);
        assertTrue(html, html.indexOf("detail.jsp?modul_id=dd_detailModul&id=o1'") > 0);
        // 相关列表只有单号列; "更多" 链接带上本页的参数
        assertTrue(html, html.indexOf("<tr><th>单号</th></tr><tr><td>C002</td></tr><tr><td>C001</td></tr></table>") > 0);
        // The 更多 link reuses m_out_list's link_addr and appends the current id. Both outbound
        // rows, C002 and C001, are listed, and the item for m_gone is not shown.
        assertTrue(html, html.indexOf("<a href='/list.jsp?modul_id=m_out_list&id=o1'>更多</a>") > 0);
        html = BillPageBuilder.buildBillPage(request("modul_id", "m_order", "id", "o2"));
        // With o2 the link carries id=o2, so the link is built for each request.
        assertTrue(html, html.indexOf("<a href='/list.jsp?modul_id=m_out_list&id=o2'>更多</a>") > 0);
        html = BillPageBuilder.buildBillPage(request("modul_id", "m_order", "id", "o'3"));
        // The quote in o'3 is written as &#39; in the detail link.
        assertTrue(html, html.indexOf("detail.jsp?modul_id=dd_detailModul&id=o&#39;3'") > 0);
    }

    @Test
    public void treeListsTheSourceBillThenTheCopiedOne() {
        BillTreeNode node = new BillTreeNode();
        // Entries 2 to 4 of the row are the node id, the source table and the source id; the tree
        // helper below fills them the same way.
        node.fillFromRow(new String[] { "t_out", "C001", "x1", "t_order", "o1", "", "" });
        ArrayList tree = node.buildTree();
        // The source order comes first. The outbound bill follows, indented by two &nbsp; and
        // named by its table display name.
        assertEquals(2, tree.size());
        BillTreeNode first = (BillTreeNode) tree.get(0), second = (BillTreeNode) tree.get(1);
        assertEquals("t_order o1 订单", first.tableName + " " + first.pkValue + " " + first.displayName);
        assertEquals("t_out x1 &nbsp;&nbsp;出库", second.tableName + " " + second.pkValue + " " + second.displayName);
    }

    /**
     * Starts a t_node tree from node id with source parent, and returns the pkValues in tree
     * order, separated by spaces.
     */
    private static String tree(String id, String parent) {
        BillTreeNode node = new BillTreeNode();
        node.fillFromRow(new String[] { "t_node", "", id, "t_node", parent, "", "" });
        ArrayList nodes = node.buildTree();
        String ids = "";
        for (int i = 0; i < nodes.size(); i++)
            ids = ids + " " + ((BillTreeNode) nodes.get(i)).pkValue;
        return ids.trim();
    }

    /**
     * The walk climbs from n5 through n4 and n2 to root n1, then lists the tree depth first. n3, a
     * child of n1, therefore comes after the whole n2 branch.
     */
    @Test
    public void treeKeepsEachBranchUnderItsParent() {
        // 四层: n1 下 n2, n3; n2 下 n4; n4 下 n5
        assertEquals("n1 n2 n4 n5 n3", tree("n5", "n4"));
        // 来源单据的 id 带单引号
        assertEquals("q'1 q2", tree("q2", "q'1"));
    }

    /**
     * rx has two sources: ra through cz_id, and rb through filter tr3 on src2. Both paths reach
     * root r, which is listed once. rx stays under ra, and the rd, rc, rb chain follows.
     */
    @Test
    public void treeListsARootReachedTwiceOnce() {
        // rx 来自 ra (r 下) 与 rb (r 下 rd, rc 之下)
        assertEquals("r ra rx rd rc rb", tree("rx", "ra"));
    }

    @Test
    public void printTemplateRendersItsItems() {
        // Template tp1 is rendered for table t_order. ret[0] is a count and ret[1] the HTML.
        String[] ret = BillTemplate.buildPrintHtml("tp1", "t_order");
        assertEquals("2", ret[0]); // 表头与表尾
        // The title item puts the logo from /upload/ at 35 by 20 pixels before the title text.
        assertTrue(ret[1], ret[1].indexOf("<img src='/upload/logo.png' width='35px' height='20px'>&nbsp;销售订单</span>") > 0);
        // A head item renders its title, a colon, and then a text input named control_id_ plus the
        // column.
        assertTrue(ret[1], ret[1].indexOf("单据号码A: <input type=\"text\" name=\"control_id_djh\"") > 0);
        // 文本列 djh 占整行, 金额与空格子补满一行
        assertTrue(ret[1], ret[1].indexOf("colspan=\"3\" style=\"font-family:;font-size:;font-weight:;letter-spacing:;padding-left:;padding-right:;line-height:;color:red;white-space:;\"") > 0);
        // Main items come in pairs. The row without type holds the title and white_space; the row
        // with type 1 holds value styles such as color. With maincol 2, je's cell is followed by
        // an empty title cell to fill the row.
        assertTrue(ret[1], ret[1].indexOf("name=\"control_id_je\"  value=\"金额\"></td>\r\n\t<td class=\"x_bill_print_body_title_td_1\" >&nbsp;</td>") > 0);
        assertTrue(ret[1].indexOf("control_id_zdr") > 0);
        // Items are chosen by template, area and name, so djh in main (单号) and djh in head (单据号码A)
        // are separate.
        BillTemplateItem item = BillTemplate.loadItem("tp1", "main", "djh");
        assertEquals("单号", item.itemTitle);
        // The first style string of the title item ends with that row's own white_space value.
        assertTrue(BillTemplate.loadItemStyles(item)[0].endsWith("white-space:nowrap;"));
        assertEquals("单据号码A", BillTemplate.loadItem("tp1", "head", "djh").itemTitle);
        // 没有此模板时打印页为空
        ret = BillTemplate.buildPrintHtml("tp9", "t_order");
        // An unknown template gives count 0.
        assertEquals("0", ret[0]);
        assertEquals("", ret[1]);
    }

    @Test
    public void copyFillsTheTargetFormFromTheSourceBill() {
        // m_copy displays xt_bc_t_order, which copies order o1 into form f_out. djh is read-only
        // because readonly_cols names it. The literal 't_order' and the source id fill czbm and
        // cz_id.
        String[] ret = CopyCache.queryCopyData(request("modul_id", "m_copy", "id", "o1"));
        assertTrue(ret[0].indexOf("保存") > 0);
        assertTrue(ret[1], ret[1].indexOf("name='ck_djh' value='D001' readonly>") > 0);
        // Detail order follows area a4's order_by, so g2 with 8 comes before g1 with 5.
        assertTrue(ret[1], ret[1].indexOf("name='ck_cz_id' value='o1'>") > 0);
        // 明细按 sl desc, 带来源单据
        assertTrue(ret[1], ret[1].indexOf("<input type='hidden' name='mx_czbm' value='t_order'><input type='hidden' name='mx_cz_id' value='o1'>"
                + "<tr><td><input type='text' name='mx_goods_id' value='g2'></td><td><input type='text' name='mx_sl' value='8'></td></tr><tr>") > 0);
        // The copy id with a trailing space still finds the copy.
        assertEquals("t_out", CopyCache.getCopy("xt_bc_t_order ").targetTable);
    }

    @Test
    public void redCopyNegatesTheDetailAndHasNoButtons() {
        // m_red displays xt_bc_ch_t_order, which has no buttons and a red stamp. Its source column
        // -1*sl turns quantity 5 into -5.
        String[] ret = CopyCache.queryCopyData(request("modul_id", "m_red", "id", "o1"));
        assertEquals("", ret[0]);
        assertTrue(ret[1], ret[1].startsWith("<div class='x_red_stamp'>红字</div>") && ret[1].indexOf("value='-5'") > 0);
        // o1, already referenced by outbound x1, gives false, while o2, referenced by no outbound
        // bill, gives true.
        assertTrue(CopyCache.hasCopyRecord("t_order", "o2"));
        assertFalse(CopyCache.hasCopyRecord("t_order", "o1"));
        assertFalse(CopyCache.hasCopyRecord("t_out", "x1"));
        // m_order displays a normal form and not a copy, so the HTML entry is null.
        assertEquals(null, CopyCache.queryCopyData(request("modul_id", "m_order", "id", "o1"))[1]);
    }

    @Test
    public void writeBackUpdatesTheSourceRecordOnlyWhenItIsKnown() {
        // x1 has czbm t_order, cz_id o1 and czhxzd zt, which gives an update of t_order.zt for o1
        // to the value passed.
        assertEquals("update t_order set zt = '9' where id ='o1'", TableDefCache.buildUpdateSql("t_out", "x1", "9"));
        // x2 has an empty czbm, so no statement is built.
        assertEquals("", TableDefCache.buildUpdateSql("t_out", "x2", "9"));
        // t_order has no czbz flag, so nothing is written back.
        assertEquals("", TableDefCache.buildUpdateSql("t_order", "o1", "9"));
    }
}
