/*
 * Tests the caches that refuse deletes and edits of referenced records and that build links, joins
 * and cascading SQL from the relation definitions. setUp creates customer, order, receipt and
 * shipment tables with a few rows and registers their relations, prompts, saved queries and filter
 * schemes in the xt_* tables. It then clears TableCacheRefresher and PromptCache, so every cache
 * loads these rows on first use. Tests that alter the definitions restore them and reset
 * TableRelationCache before returning, because all tests of the class share one database and the
 * static caches. formWith builds a one-field form and refusal turns a thrown refusal into its
 * message.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class RelationCacheTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("RelationCacheTest");
        // The seventh value of each xt_table_relation row is the delete control: '0' on r1 lets
        // orders block deleting a customer, and '1' on r2 lets receipts be deleted along with it.
        String sql = "create table kh_da (id varchar(9), khmc varchar(9), lrbm varchar(9), lrr varchar(9))\r\n"
                + "create table xs_ddd (id varchar(9), ddh varchar(9), kh_id varchar(9))\r\n"
                + "create table xs_skd (id varchar(9), kh_id varchar(9))\r\n"
                + "create table xs_ckd (id varchar(9), fhdh varchar(9), czbm varchar(9), cz_id varchar(9), czlx varchar(9))\r\n"
                + "insert into kh_da values ('k1','甲','001001','u1')\r\n"
                + "insert into kh_da values ('k2','乙','002','u2')\r\n"
                + "insert into kh_da values ('k3','丙','002','u2')\r\n"
                + "insert into xs_ddd values ('d1','DD001','k1')\r\n"
                + "insert into xs_skd values ('s1','k3')\r\n"
                + "insert into xs_ckd values ('f1','FH001','xs_ddd','d1','1')\r\n"
                + "insert into xt_tables (id,table_name,display_name,enabled_control) values ('xs_ddd_mx','xs_ddd_mx','订单明细','1')\r\n"
                + "insert into xt_table_other_relation (id,table_name,relate_title,table_col_name) values ('o1','kh_da','客户资料','kh_id')\r\n"
                + "insert into xt_bill_relate (id,source_table,target_table,target_no_item,source_no_item) values ('b1','xs_ddd','xs_ckd','fhdh','ddh')\r\n"
                + "insert into xt_bill_tree_relate (id,source_table,target_table) values ('t1','xs_ddd','xs_ckd')\r\n"
                + "insert into xt_table_relation values ('r1','kh_da','id','xs_ddd','kh_id','xs_ddd_v','0','khmc','khmc','1')\r\n"
                + "insert into xt_table_relation values ('r2','kh_da','id','xs_skd','kh_id','','1','','','0')\r\n"
                + "insert into xt_table_relation values ('r3','xs_ddd','id','xs_ddd_mx','ddd_id','','1','','','0')\r\n"
                + "insert into xt_table_relation values ('r4','xs_ddd','id','xs_ckd','cz_id','','1','','','0')\r\n"
                + "insert into xt_modul (id,link_addr) values ('kh_da_detailModul','/bill/detail.jsp')\r\n"
                + "insert into xt_yh (id,bm_id) values ('u1','001001')\r\n"
                + "insert into xt_yh (id,bm_id) values ('u2','002')\r\n"
                + "insert into xt_yh_qxz values ('u1','g1')\r\n"
                + "insert into xt_yh_qxz values ('u2','g1')\r\n"
                + "insert into xt_yh_qxz values ('u1','g2')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values ('q1','g1','kh_da_detailModul','1')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values ('q2','g2','kh_da_detailModul','4')\r\n"
                + "insert into xt_sys_name_reg values ('n1','客户')\r\n"
                + "insert into xt_bill_area_item_prompt values ('p1','kh_da','','a1','khmc','bill','请输入客户名称','1')\r\n"
                + "insert into xt_bill_area_item_prompt values ('p2','','kh_da_addModul','','','button','新增客户','1')\r\n"
                + "insert into xt_bill_area_item_prompt values ('p3','','kh_da_delModul','','','button','删除客户','0')\r\n"
                + "insert into xt_sql_bak (id,sqlbak,pageStart,items,sqlbaksum) values ('s1','select * from kh_da','21','id,khmc','select count(*) from kh_da')\r\n"
                + "insert into xt_list_filter_scheme_user_face values ('u1','kh_da_List','f2','1','0',2)\r\n"
                + "insert into xt_list_filter_scheme_user_face values ('u1','kh_da_List','f1','2','1',1)\r\n"
                + "insert into xt_bills (id) values ('kh_da_add')\r\n"
                + "insert into xt_bill_area (id,bill_id,table_name) values ('a1','kh_da_add','kh_da')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,display_name,is_required) values ('i1','a1',1,'khmc','名称','1')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,is_hidden) values ('i2','a1',2,'lrbm','1')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,is_readonly) values ('i3','a1',3,'lrr','1')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,display_name,colume_type) values ('i4','a1',4,'je','金额','02')\r\n";
        // Pairs of table name and display name; xs_ddd_mx has an empty display name, so the loop
        // skips its xt_tables row, which the script above already inserted with enabled_control
        // '1'.
        String[] tables = { "kh_da", "客户", "xs_ddd", "订单", "xs_skd", "收款单", "xs_ckd", "发货单", "xs_ddd_mx", "" };
        for (int i = 0; i < tables.length; i += 2) {
            if (tables[i + 1].length() > 0)
                sql += "insert into xt_tables (id,table_name,display_name) values ('" + tables[i] + "','" + tables[i] + "','" + tables[i + 1] + "')\r\n";
            // Every table, including xs_ddd_mx, still gets one column definition.
            sql += "insert into xt_tables_define (id,table_name,colume_name) values ('" + tables[i] + "','" + tables[i] + "','mc')\r\n";
        }
        DbExecutor.execute(sql);
        // Caches are cleared after the script runs, so the first lookup in any test reads the
        // seeded definitions.
        TableCacheRefresher.clearAllCaches();
        PromptCache.clearCache();
    }

    /**
     * Main area table name and modul id are both set to the table, with a single item holding the
     * given field and value.
     */
    private static BillForm formWith(String table, String fieldName, String value) {
        BillForm form = new BillForm();
        form.mainArea.tableName = table;
        form.mainArea.modulId = table;
        form.mainArea.items = new FormItem[] { new FormItem() };
        form.mainArea.items[0].fieldName = fieldName;
        form.mainArea.items[0].value = value;
        return form;
    }

    /**
     * Returns null when the action completes and the exception message otherwise, so an
     * assertEquals against a message fails with null when nothing was refused.
     */
    private static String refusal(Runnable delete) {
        try {
            delete.run();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void deletingAReferencedMasterRecordIsRefused() {
        // Customer k1 is referenced by order d1 through r1, whose delete control is '0', so the
        // delete is refused, naming the display name of the referencing table.
        assertEquals(" 此记录在[订单]中已经启用，不能删除，您可以把这条记录“禁用”。如果您仍要删除本记录，请先删除[订单]中对应的信息！",
                refusal(() -> OtherRelationCache.checkDeleteForPage(formWith("kh_da", "", ""), "k1")));
    }

    @Test
    public void unreferencedOrCascadedRecordsMayBeDeleted() {
        // Sorting keeps the check independent of the order in which relatedTables is filled.
        String[] related = ((OtherRelation) OtherRelationCache.getRelations().get(0)).relatedTables.clone();
        Arrays.sort(related);
        assertEquals("[xs_ddd, xs_skd]", Arrays.toString(related));
        // k2 has neither an order nor a receipt.
        OtherRelationCache.assertCanDelete("kh_da", "k2");
        // 收款单对客户的关系为一并删除 (main_delete_control '1'), 不阻止删除
        OtherRelationCache.assertCanDelete("kh_da", "k3");
        // The lookup also works in reverse, from the referencing table to the referenced one.
        assertArrayEquals(new String[] { "kh_da" }, OtherRelationCache.getRelatedTableNames("xs_skd"));
    }

    @Test
    public void relationLinksOpenTheReferencedRecordsInTheUsersScope() {
        String[] roles = { "g1" };
        // User u1 in department 001001 holds g1 with data scope 1, and k1 was entered by u1 in
        // 001001, so the link to the detail module's link_addr is built with the modul id and the
        // record id.
        assertEquals("&nbsp;<a href='/bill/detail.jsp?modul_id=kh_da_detailModul&id=k1' class=\"x_button_link\"  onclick=\"locking();\">客户资料</a>",
                OtherRelationCache.buildRelationLinks(formWith("xs_ddd", "kh_id", "k1"), "u1", "001001", roles));
        // 乙 属于别的部门
        assertEquals("", OtherRelationCache.buildRelationLinks(formWith("xs_ddd", "kh_id", "k2"), "u1", "001001", roles));
        // An empty reference value produces no link.
        assertEquals("", OtherRelationCache.buildRelationLinks(formWith("xs_ddd", "kh_id", ""), "u1", "001001", roles));
        // The id contains a quote, doubled in the SQL, and angle brackets; the expected link
        // HTML-escapes them. The row is removed afterwards so later tests see only k1 to k3.
        DbExecutor.execute("insert into kh_da values ('k''<b>','戊','001001','u1')");
        assertEquals("&nbsp;<a href='/bill/detail.jsp?modul_id=kh_da_detailModul&id=k&#39;&lt;b&gt;' class=\"x_button_link\"  onclick=\"locking();\">客户资料</a>",
                OtherRelationCache.buildRelationLinks(formWith("xs_ddd", "kh_id", "k'<b>"), "u1", "001001", roles));
        DbExecutor.execute("delete from kh_da where id='k''<b>'");
    }

    @Test
    public void billWithDownstreamBillsIsNotChanged() {
        // Order d1 has shipment f1, and row b1 names fhdh as the number of the target bill, so the
        // message shows the shipment's display name followed by FH001.
        assertEquals("本单据存在相关单据：发货单FH001;不能修改和删除！",
                refusal(() -> BillRelateCache.ensureNotReferenced(formWith("xs_ddd", "", ""), "d1")));
        // d2 has no downstream bills, so the call returns without throwing.
        BillRelateCache.assertNotReferenced("xs_ddd", "d2");
        // Row b1 gives target_no_item for the target table and source_no_item for the source
        // table.
        assertEquals("fhdh", BillRelateCache.getFilterFor("xs_ckd"));
        assertEquals("ddh", BillRelateCache.getFilterFor("xs_ddd"));
    }

    @Test
    public void treeRelatedTables() {
        assertEquals(1, TreeRelateCache.getRelates().size());
        // The table name matches regardless of case; with "1" as first argument a table with no
        // tree relation such as kh_da also counts as tree related.
        assertTrue(TreeRelateCache.isTreeRelated("", "XS_CKD"));
        assertFalse(TreeRelateCache.isTreeRelated("", "kh_da"));
        assertTrue(TreeRelateCache.isTreeRelated("1", "kh_da"));
        // Tables listed in this property are excluded; the property is cleared so later tests are
        // unaffected.
        System.setProperty("no_treat_xgdj_tables", "xs_skd,xs_ckd");
        assertFalse(TreeRelateCache.isTreeRelated("", "xs_ckd"));
        System.clearProperty("no_treat_xgdj_tables");
    }

    @Test
    public void tableRelations() {
        // xs_ddd is the main table of r3 and r4.
        assertEquals(2, TableRelationCache.getRelationsByMain("xs_ddd").size());
        assertEquals("kh_id", TableRelationCache.findRelation("kh_da", "xs_ddd").subColumn);
        // Relations are directional: kh_da to xs_ddd exists, the reverse does not, and its left
        // join is empty.
        assertNull(TableRelationCache.findRelation("xs_ddd", "kh_da"));
        assertEquals("  left join xs_ddd on  kh_da.id=xs_ddd.kh_id", TableRelationCache.buildLeftJoin("kh_da", "xs_ddd"));
        assertEquals("", TableRelationCache.buildLeftJoin("xs_ddd", "kh_da"));
        // The relation target xs_ddd_v comes from row r1 for main table kh_da.
        assertEquals("xs_ddd_v", TableRelationCache.getRelationTarget("kh_da", ""));
        assertEquals("id", TableRelationCache.getSourceColumn("xs_ddd", "xs_ckd"));
        assertEquals("cz_id", TableRelationCache.getRelatedColumn("xs_ddd", "xs_ckd"));
        assertEquals("1", TableRelationCache.getRelationLabel("xs_ddd", "xs_ckd"));
        assertEquals("1", TableRelationCache.getAllRelations()[0].countFlag);
        // Row r9 has main_items 'x' and no sub_items, so their lengths differ and loading the
        // relations must fail; the message ends with the main and sub table names joined, "ab".
        DbExecutor.execute("insert into xt_table_relation (id,main_table_name,sub_table_name,main_items) values ('r9','a','b','x')");
        TableRelationCache.resetCache();
        assertEquals("主表向子表传递的字段定义不正确，main_items 和sub_items的长度要相等：ab", refusal(TableRelationCache::getAllRelations));
        // 装入失败后不留下装了一半的缓存
        assertEquals("主表向子表传递的字段定义不正确，main_items 和sub_items的长度要相等：ab", refusal(() -> TableRelationCache.findRelation("a", "b")));
        // Removing r9 and resetting lets the later tests reload the valid relations.
        DbExecutor.execute("delete from xt_table_relation where id='r9'");
        TableRelationCache.resetCache();
    }

    @Test
    public void deleteSqlDisablesSubRowsOfTablesWithEnabledAndDeletesOthers() {
        // For each relation of xs_ddd: xs_ddd_mx has enabled_control '1', so its rows are
        // disabled, while xs_ckd has none, so its rows are deleted. The id arrives already quoted,
        // each statement is preceded by a line break, and the SQL ends with one.
        assertEquals("\r\n update xs_ddd_mx set enabled= '0'  where ddd_id='d1'\r\n delete from xs_ckd where cz_id='d1'\r\n",
                ListFilterScheme.buildDeleteSql("xs_ddd", "'d1'"));
        // 删除了全部关系: 没有关系, 也不再级联删除
        DbExecutor.execute("create table rel_bak as select * from xt_table_relation\r\ndelete from xt_table_relation");
        TableRelationCache.resetCache();
        assertEquals(0, TableRelationCache.getRelationsByMain("xs_ddd").size());
        // With no relations only the trailing line break remains.
        assertEquals("\r\n", ListFilterScheme.buildDeleteSql("xs_ddd", "'d1'"));
        DbExecutor.execute("insert into xt_table_relation select * from rel_bak\r\ndrop table rel_bak");
        TableRelationCache.resetCache();
    }

    @Test
    public void listFilterSchemesOfTheUserInRowOrder() {
        // f2 was inserted first with row index 2 and f1 with row index 1, so the list comes back
        // ordered by row index, not insert order.
        ArrayList schemes = ListFilterScheme.loadListFilterSchemes("u1", "kh_da_List");
        ListFilterScheme first = (ListFilterScheme) schemes.get(0);
        assertEquals("f1 2 1 1", first.schemeId + " " + first.displayPlace + " " + first.isHidden + " " + first.rowIndex);
        assertEquals(2, schemes.size());
        // A user without schemes for the list gets an empty list.
        assertEquals(0, ListFilterScheme.loadListFilterSchemes("u2", "kh_da_List").size());
    }

    @Test
    public void changedTablesRefreshTheirCaches() {
        assertEquals("收款单", TableDefCache.getTableDefine("xs_skd").displayName);
        DbExecutor.execute("update xt_tables set display_name='收款' where id='xs_skd'\r\n"
                + "insert into xt_option_source (id,table_name,value_col_name,title_col_name) values ('kh','kh_da','id','khmc')");
        // The direct update stays invisible until the change of xt_tables is reported.
        assertEquals("收款单", TableDefCache.getTableDefine("xs_skd").displayName);
        TableCacheRefresher.onTableChanged("xt_tables");
        assertEquals("收款", TableDefCache.getTableDefine("xs_skd").displayName);
        // 作为代码表数据源的业务表
        assertEquals("丙", CodeTable.getCodeLabel("kh", "k3"));
        DbExecutor.execute("update kh_da set khmc='丁' where id='k3'");
        TableCacheRefresher.onTableChanged("xs_ddd");
        // A change to an unrelated table leaves code table kh cached.
        assertEquals("丙", CodeTable.getCodeLabel("kh", "k3"));
        // The name with a leading space and upper case still matches kh_da, so names are trimmed
        // and compared regardless of case.
        TableCacheRefresher.onTableChanged(" KH_DA");
        assertEquals("丁", CodeTable.getCodeLabel("kh", "k3"));
        // 后来登记为选项数据源的表
        DbExecutor.execute("insert into xt_option_source (id,table_name,value_col_name,title_col_name) values ('dd','xs_ddd','id','ddh')");
        // xs_ddd becomes a data source only after the change of xt_option_source is reported;
        // after that its own changes refresh code table dd.
        TableCacheRefresher.onTableChanged("xt_option_source");
        assertEquals("DD001", CodeTable.getCodeLabel("dd", "d1"));
        DbExecutor.execute("update xs_ddd set ddh='DD002' where id='d1'");
        TableCacheRefresher.onTableChanged("xs_ddd");
        assertEquals("DD002", CodeTable.getCodeLabel("dd", "d1"));
    }

    @Test
    public void deleteListFiltersOfAModul() {
        DbExecutor.execute("insert into xt_list (id,table_names) values ('xs_ddd_List','xs_ddd,kh_da')\r\n"
                + "insert into xt_list (id,table_names) values ('xs_ckd_List','xs_ckd')\r\n"
                + "insert into xt_count (id,list_id) values ('c1','xs_ddd_List')\r\n"
                + "insert into xt_count (id,list_id) values ('c2','xs_ckd_List')\r\n"
                + "insert into xt_count_user values ('c1')\r\n"
                + "insert into xt_count_user values ('c2')\r\n"
                + "insert into xt_list_user_filter_value values ('xs_ddd_List')\r\n"
                + "insert into xt_list_user_order_item values ('xs_ddd_List2')\r\n"
                + "insert into xt_list_user_select_item values ('xs_ddd_List')\r\n"
                + "insert into xt_list_user_select_item values ('xs_ckd_List')");
        // Deleting for xs_ddd removes count c1, whose list xs_ddd_List includes xs_ddd, while c2
        // stays. The order item keyed xs_ddd_List2 is removed as well, so the match is not exact
        // equality on the list id; the select item of xs_ckd_List remains.
        TableCacheRefresher.deleteListFilters("xs_ddd");
        assertEquals("[c2]", Arrays.toString(DbQuery.query("select count_id from xt_count_user")));
        assertEquals("[0, 0, 1]", Arrays.toString(DbQuery.query("select (select count(*) from xt_list_user_filter_value),"
                + " (select count(*) from xt_list_user_order_item), (select count(*) from xt_list_user_select_item)")));
    }

    @Test
    public void dataScopeKeepsTheUsersOfTheDepartment() {
        // Both u1 (department 001001) and u2 (department 002) belong to g1, which grants scope 1
        // on the module; each department string keeps only its own user.
        ArrayList scopes = UserDataScope.loadUserScopes("g1", "kh_da_detailModul");
        assertEquals("[u1]", UserDataScope.filterUsersByScope(scopes, ",001001,", ",").toString());
        assertEquals("[u2]", UserDataScope.filterUsersByScope(scopes, ",002,", ",").toString());
        // 用户在几个权限组时取最大的范围 (4 全部)
        scopes = UserDataScope.loadUserScopes("g1,g2", "kh_da_detailModul");
        // u1 is kept for department 002 through the scope of g2.
        assertEquals("[u1, u2]", UserDataScope.filterUsersByScope(scopes, ",002,", ",").toString());
        // A module without permission rows gives an empty list.
        assertEquals(0, UserDataScope.loadUserScopes("g1", "none").size());
    }

    @Test
    public void importFilesFromTheFormAndTemplates() throws Exception {
        // The emadmin templates are copied into a temporary root so the generated files land
        // there; webRoot is reset in finally, so later code does not write into it.
        File root = Files.createTempDirectory("lfbase").toFile();
        FileUtils.copyDirectory(new File("src/main/webapp/emadmin"), new File(root, "emadmin")); // 网站的模板与目录
        File jsp = new File(root, "emadmin/jsp/import");
        AppConfig.webRoot = root.getPath() + "/";
        try {
            UserDataScope.generateImportFiles(TableDefCache.getTableDefine("kh_da"), "kh_da_add");
        } finally {
            AppConfig.webRoot = null;
        }
        // The workbook and sheet take the registered name of kh_da. Required item khmc gets a
        // star, hidden lrbm and read-only lrr are left out, and je follows as column 1.
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(new File(root, "emadmin/resource/template/客户Excel导入模板.xls")).getSheet(0);
        assertEquals("客户 名称* 金额", sheet.getName() + " " + sheet.getCell(0, 0).getContents() + " " + sheet.getCell(1, 0).getContents());
        String page = FileUtils.readFileToString(new File(jsp, "kh_da_import.jsp"), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<title>客户导入</title>") && page.contains("action=\"kh_da_import_add.jsp\""));
        String add = FileUtils.readFileToString(new File(jsp, "kh_da_import_add.jsp"), StandardCharsets.UTF_8);
        // Column type '02' of je makes the temporary column numeric(19,8) and reads the cell with
        // format 0.00.
        assertTrue(add, add.contains("String [] sheetTitle=new String [2];\r\n    sheetTitle[0]=\"名称*\";\r\n    sheetTitle[1]=\"金额\";\r\n")
                && add.contains("    String khmc=\"\";\r\n    String je=\"\";\r\n") && add.contains("#kh_da_import (row_index int ,khmc varchar(8000),je numeric(19,8))")
                && add.contains("\t\tje =Util.checkForSql(ExcelService.getCellValue(sheet, i,1,\"0.00\").trim());") && add.contains("<title>客户导入</title>"));
    }

    @Test
    public void namesPromptsAndSavedQueries() {
        assertEquals("客户", NameRegistry.getNameTitle("n1"));
        // An unknown name id gives an empty string, not null.
        assertEquals("", NameRegistry.getNameTitle("n9"));
        // Bill prompts are keyed by area id plus column name and button prompts by modul id; p3,
        // whose last flag is '0', is not loaded.
        assertEquals("请输入客户名称", PromptCache.getPrompt("a1khmc").prompt);
        assertEquals("新增客户", PromptCache.getPrompt("kh_da_addModul").prompt);
        assertNull(PromptCache.getPrompt("kh_da_delModul"));
        // 其他类型的提示没有键, 不替换前一行的提示
        DbExecutor.execute("insert into xt_bill_area_item_prompt values ('p4','','','','','list','其他','1')");
        PromptCache.clearCache();
        // The cache is reloaded after p4 was added, and the button prompt is still found.
        assertEquals("新增客户", PromptCache.getPrompt("kh_da_addModul").prompt);
        // The saved query comes back as sqlbak, pageStart, items and sqlbaksum in that order; an
        // unknown id gives an empty array.
        assertEquals("[select * from kh_da, 21, id,khmc, select count(*) from kh_da]", Arrays.toString(SqlBakQuery.querySqlBak("s1")));
        assertEquals(0, SqlBakQuery.querySqlBak("s9").length);
    }
}
