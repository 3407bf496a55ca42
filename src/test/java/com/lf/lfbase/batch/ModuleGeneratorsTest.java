/*
 * Drives the batch-package generators against an in-memory database seeded once for the whole
 * class. Scripts from BatchSqlBuilder and BatchCancelSql are run line by line and checked through
 * queries on the xt_ tables. BillModuleLinker, CountTemplateGenerator, ListSqlBuilder and
 * RedBillCopySql are called directly, and the rows they write are read back. All tests share one
 * database, so rows one test writes stay visible to the others. Tests that change a table flag set
 * it back afterwards. Refusals are checked by their exact exception message.
 */
package com.lf.lfbase.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.common.BillDefineCache;
import com.lf.lfbase.common.ModulPermissions;
import com.lf.lfbase.common.OtherRelationCache;
import com.lf.lfbase.common.TableDefCache;
import com.lf.lfbase.common.UserQxRefresher;
import com.lf.lfbase.db.BillForm;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModuleGeneratorsTest {

    @BeforeClass
    public static void setUp() {
        // The connection properties name a database after this class. The static caches are then
        // emptied so that no definitions loaded from another test class's database are reused.
        TestDb.open("ModuleGeneratorsTest");
        TableDefCache.clearCache();
        BillDefineCache.clear();
        UserQxRefresher.clear();
        OtherRelationCache.clearRelations();
        // The statements are joined by CRLF. sale has shbz, jzbz, hzbz, gbbz and enabled_control
        // set and date column rq. memo has printbz '0' and none of the others. ord and kh_da are
        // plain tables. Menu 0109 already points at sale_pjzp_Modul. ord is also created as a real
        // table with a non-null kh column.
        DbExecutor.execute("insert into xt_tables (id,table_name,display_name,shbz,jzbz,hzbz,gbbz,enabled_control,date_col) values ('sale','sale','销售单','1','1','1','1','1','rq')\r\n"
                + "insert into xt_tables (id,table_name,display_name,printbz) values ('memo','memo','备忘','0')\r\n"
                + "insert into xt_tables (id,table_name,display_name) values ('ord','ord','订单')\r\n"
                + "insert into xt_tables (id,table_name,display_name) values ('kh_da','kh_da','客户')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type) values ('s1','sale',1,'rq','日期','3')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,decimal_num,is_required_sum,is_default_count) values ('s2','sale',2,'je','金额','2',2,'1','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,item_option_source_id,is_default_count) values ('s3','sale',3,'bm','部门','000','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name) values ('m1','memo',1,'nr','内容')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name) values ('o1','ord',1,'kh','客户')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,is_list_keyword_item) values ('k1','kh_da',1,'khmc','名称','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,item_option_source_id) values ('k2','kh_da',2,'dq','地区','202')\r\n"
                + "insert into xt_list (id,table_names,qx_bm_cols,qx_ry_cols) values ('sale_List','sale','bm','lrr')\r\n"
                + "insert into xt_list (id,table_names) values ('ord_List','ord')\r\n"
                + "insert into xt_bills (id,bill_name,bill_type) values ('sale_add','sale_add','3')\r\n"
                + "insert into xt_bills (id,bill_name,bill_type) values ('sale_detail','sale_detail','1')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,table_name) values ('a1','sale_add','0','sale')\r\n"
                + "insert into xt_modul (id,modul_name,table_name) values ('sale_listModul','销售单','sale')\r\n"
                + "insert into xt_modul (id,modul_name,table_name,display_bill_id) values ('sale_detailModul','详情','sale','sale_detail')\r\n"
                + "insert into xt_menu_tree (id,name,modul_id) values ('0103','详情','sale_detailModul')\r\n"
                + "insert into xt_menu_tree (id,name,modul_id) values ('0102','销售单','sale_listModul')\r\n"
                + "insert into xt_menu_tree (id,name,modul_id) values ('0109','记账','sale_pjzp_Modul')\r\n"
                + "insert into xt_count_chart_option (id,count_id,type,name,value) values ('c1','','bar','柱图','1')\r\n"
                + "create table ord (id varchar(50) primary key, kh varchar(50) not null default '')");
    }

    /** 逐行执行生成的脚本 */
    private static void run(String script) {
        // The script is split on CRLF and the pieces are passed to executeBatch, so each generated
        // line must be a complete statement by itself.
        DbExecutor.executeBatch(StringUtil.split(script, "\r\n"));
    }

    private static String[] rows(String sql) {
        // The result comes back flattened row by row, with columns in select order. That is why
        // the expected arrays below alternate between columns, and why a single value is read at
        // [0].
        return DbQuery.query(sql);
    }

    @Test
    public void batchScriptsInstallTheirScreens() throws Exception {
        // Each builder gets its own menu id, 0102m1 to 0102m8. The menu query further down shows
        // which of these ids were actually inserted.
        run(BatchSqlBuilder.batchPrintSql("sale", "0102m1"));
        run(BatchSqlBuilder.batchEnableSql("sale", "0102m2"));
        run(BatchSqlBuilder.batchDisableSql("sale", "0102m3"));
        String bookkeeping = BatchSqlBuilder.batchBookkeepingSql("sale", "0102m4");
        assertFalse(bookkeeping.contains("xt_menu_tree")); // 已有菜单 0109 指向记账模块
        run(bookkeeping);
        run(BatchSqlBuilder.batchAuditSql("sale", "0102m5"));
        run(BatchSqlBuilder.batchDeleteSql("sale", "0102m6"));
        run(BatchCancelSql.buildCancelAuditSql("sale", "0102m7"));
        // With the third argument true, the cancel-bookkeeping script leaves out the menu insert.
        // The script that is run passes false, so 0102m8 appears in the menu list.
        assertFalse(BatchCancelSql.buildCancelBookkeepingSql("sale", "0102m8", true).contains("xt_menu_tree"));
        run(BatchCancelSql.buildCancelBookkeepingSql("sale", "0102m8", false));
        // sale_ps is checked by its list_filter and the other two ids by their update template.
        // The bracketed [table_name], [userid] and [getdate] markers are stored as written.
        assertArrayEquals(new String[] { "sale_pjz", " update [table_name] set jzzt=  '1' ,jzr='[userid]' ,jzrq='[getdate]' ",
                "sale_ps", "  sale.shzt<>'1'  and gbzt<>'1'  and sale.enabled='1' ", "sale_qxps", "update [table_name] set shzt = '0' ,shr='' ,shrq='' " },
                rows("select id,case when id='sale_ps' then list_filter else batch_sql_template end from xt_batch_bill where id in ('sale_pjz','sale_ps','sale_qxps') order by id"));
        // Types phz and pgb are excluded. Eight moduls remain, one per script. The
        // cancel-bookkeeping modul is the only one whose modul_type is a word rather than a
        // number.
        assertArrayEquals(new String[] { "sale_pjyp_Modul", "39", "sale_pjzp_Modul", "31", "sale_pprint_Modul", "44", "sale_pqxjzp_Modul", "pqxjz",
                "sale_pqyp_Modul", "31", "sale_pscp_Modul", "35", "sale_psp_Modul", "30", "sale_qxpsp_Modul", "38" },
                rows("select id,modul_type from xt_modul where (id like 'sale_p%' or id like 'sale_q%') and modul_type not in ('phz','pgb') order by id"));
        // Seven of the eight ids are present. 0102m4 is missing because the bookkeeping script
        // reused menu 0109 instead of adding its own.
        assertArrayEquals(new String[] { "0102m1", "0102m2", "0102m3", "0102m5", "0102m6", "0102m7", "0102m8" },
                rows("select id from xt_menu_tree where id like '0102m%' order by id"));
        // Group admin holds data_qx '4' on each of the eight batch moduls. The rows are counted
        // here rather than listed.
        assertEquals("8", rows("select count(*) from xt_qxz_qx where qxz_id='admin' and data_qx='4' and modul_id in"
                + " ('sale_pprint_Modul','sale_pqyp_Modul','sale_pjyp_Modul','sale_pjzp_Modul','sale_psp_Modul','sale_pscp_Modul','sale_qxpsp_Modul','sale_pqxjzp_Modul')")[0]);
    }

    @Test
    public void buildersRefuseATableWhoseFlagForbids() throws Exception {
        // memo has printbz '0' and no other flag, so each builder except delete throws, and each
        // throws its own message.
        refuses("没有设置打印标志，不能进行批量打印", () -> BatchSqlBuilder.batchPrintSql("memo", "m"));
        refuses("没有设置有效标志，不能进行批量启用", () -> BatchSqlBuilder.batchEnableSql("memo", "m"));
        refuses("没有设置有效标志，不能进行批量禁用", () -> BatchSqlBuilder.batchDisableSql("memo", "m"));
        refuses("没有设置审核标志，不能进行批量记帐", () -> BatchSqlBuilder.batchBookkeepingSql("memo", "m"));
        refuses("没有设置审核标志，不能进行批量审核", () -> BatchSqlBuilder.batchAuditSql("memo", "m"));
        refuses("没有设置审核标志，不能进行批量取消审核", () -> BatchCancelSql.buildCancelAuditSql("memo", "m"));
        // With shbz set, bookkeeping gets past the audit check and stops at the bookkeeping-flag
        // check, which shows the two checks run in that order.
        DbExecutor.execute("update xt_tables set shbz='1' where id='memo'");
        // Flags are read through TableDefCache. Clearing it after a direct update makes the next
        // builder call see the new value.
        TableDefCache.clearCache();
        refuses("没有设置记帐标志，不能进行批量记帐", () -> BatchSqlBuilder.batchBookkeepingSql("memo", "m"));
        DbExecutor.execute("update xt_tables set shbz='0' where id='memo'");
        // The flag and the cache are restored for the other tests that share this database.
        TableDefCache.clearCache();
        // 批量删除不要求标志: 没有标志时列出全部记录
        assertTrue(BatchSqlBuilder.batchDeleteSql("memo", "m").contains("'delete from [table_name] ',' 1=1','memo','0')"));
    }

    /**
     * Passes only when job throws an Exception whose message equals the expected text. If job
     * returns normally, fail(message) throws an AssertionError, which is an Error and not an
     * Exception, so it escapes the catch and fails the test.
     */
    private static void refuses(String message, Callable<String> job) {
        try {
            job.call();
            fail(message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void createBatchModulesForTheTablesOfTheViews() throws Exception {
        // 批量记账页面的脚本先加了记账菜单 (0109)
        DbExecutor.execute("delete from xt_menu_tree where id='0109'");
        // After the direct delete, UserQxRefresher is cleared before the bookkeeping script is
        // submitted through BillForm, which puts menu 0109 back.
        UserQxRefresher.clear();
        BillForm.submit(BatchSqlBuilder.batchBookkeepingSql("sale", "0109"));
        // createBatchModules covers every table. In the result, the sale menus fall under prefix
        // 0102160 with suffixes 130, 150 and 160, and the batch bills ps, pjz, phz and pgb get
        // type 0 to 3.
        BatchSqlBuilder.createBatchModules();
        // 菜单在主功能模块 (0102) 下; 记账已有菜单 (0109), 不再加
        assertArrayEquals(new String[] { "0102160130", "sale_psp_Modul", "0102160150", "sale_phzp_Modul", "0102160160", "sale_pgbp_Modul" },
                rows("select id,modul_id from xt_menu_tree where id like '0102160%' order by id"));
        assertArrayEquals(new String[] { "sale_pgb", "3", "sale_phz", "2", "sale_pjz", "1", "sale_ps", "0" },
                rows("select id,type from xt_batch_bill where id in ('sale_ps','sale_pjz','sale_phz','sale_pgb') order by id"));
        assertEquals("phz", rows("select modul_type from xt_modul where id='sale_phzp_Modul'")[0]);
        // 有表没有主功能模块的菜单: 不能创建
        DbExecutor.execute("update xt_tables set gbbz='1' where id='ord'");
        // refuses takes a Callable, so the void call is wrapped in a lambda that returns an empty
        // string.
        refuses("主功能模块还没有创建，不能创建批量功能！", () -> { BatchSqlBuilder.createBatchModules(); return ""; });
        DbExecutor.execute("update xt_tables set gbbz='0' where id='ord'");
    }

    @Test
    public void registerModuleLinksTheModuleToTheChosenForms() throws Exception {
        // The table comes from parameter id. sale's list sale_List is offered as an option of the
        // bills select.
        String html = BillModuleLinker.buildAttachForm(TestRequest.of("id", "sale", "modul_id", "x"));
        assertTrue(html.contains("<select name=\"bills\" regName =\"挂接到的表单\""));
        assertTrue(html.contains("<option value=\"sale_List\">sale_List</option>"));
        // 模块编号原样显示在隐藏域中, 没有编号时为空
        assertTrue(BillModuleLinker.buildAttachForm(TestRequest.of("id", "sale", "modul_id", "a\"b")).contains("<input name=\"modul_id\" value=\"a&quot;b\" type=hidden"));
        // A quote in modul_id is written as &quot;, and a missing modul_id renders as an empty
        // value rather than the text null.
        assertTrue(BillModuleLinker.buildAttachForm(TestRequest.of("id", "sale")).contains("<input name=\"modul_id\" value=\"\" type=hidden"));
        // In the seed data memo has neither an xt_list row nor a bill area, and building its form
        // is refused.
        refuses("不存在需要挂接到的业务表！", () -> BillModuleLinker.buildAttachForm(TestRequest.of("id", "memo")));

        // bills is given twice, so getParameterValues returns both the list sale_List and the form
        // sale_add.
        HttpServletRequest request = TestRequest.of("modul_ename", "exp", "modul_cname", "导出", "link_addr", "/emadmin/jsp/common/exp.jsp", "bills", "sale_List", "bills", "sale_add");
        BillModuleLinker.registerModule(request);
        BillModuleLinker.registerModule(request); // 重复挂接: 替换, 模块分类沿用
        // Registering the same module twice leaves exactly one xt_modul_type row named 导出, and the
        // modul refers to that row.
        String[] type = rows("select id from xt_modul_type where name='导出'");
        assertEquals(1, type.length);
        // The modul id is modul_ename plus _Mod. modul_type holds the id of the type row, not its
        // name.
        assertArrayEquals(new String[] { "exp_Mod", "导出", "/emadmin/jsp/common/exp.jsp", type[0] },
                rows("select id,modul_name,link_addr,modul_type from xt_modul where id='exp_Mod'"));
        // Link ids are XTBMD_, then modul_ename, then _ and the bill id. type is 1 for the list
        // sale_List and 0 for the form sale_add.
        assertArrayEquals(new String[] { "XTBMD_exp_sale_add", "sale_add", "0", "XTBMD_exp_sale_List", "sale_List", "1" },
                rows("select id,bill_id,type from xt_bill_modul_define where modul_id='exp_Mod' order by id"));
        // The admin group gets data_qx 4 on the new modul, under an id made of the modul id plus
        // _admin.
        assertEquals("4", rows("select data_qx from xt_qxz_qx where id='exp_Mod_admin'")[0]);
        // A request that gives only modul_ename is refused as incomplete.
        refuses("录入的信息不全！", () -> { BillModuleLinker.registerModule(TestRequest.of("modul_ename", "exp")); return ""; });
    }

    @Test
    public void countTemplatesOfATable() throws Exception {
        // The call passes list sale_List, department column bm, person column lrr and menu 0105.
        // The template gets id sale_c_, default target sale_t_je from the summed column je, and
        // default left group sale_g_bm.
        run(CountTemplateGenerator.generateTemplateSql("sale", "sale_List", "bm", "lrr", "0105"));
        assertArrayEquals(new String[] { "sale_List", "sale_t_je", "sale_g_bm", "sale_countModul" },
                rows("select list_id,default_target_ids,default_left_groups,b.id from xt_count a, xt_modul b where a.id='sale_c_' and b.display_bill_id=a.id"));
        // Date column rq adds four date groups, with prefixes gd, gdm, gdq and gnd, alongside the
        // bm group.
        assertArrayEquals(new String[] { "sale_g_bm", "sale_gd_rq", "sale_gdm_rq", "sale_gdq_rq", "sale_gnd_rq" },
                rows("select id from xt_count_group where count_id='sale_c_' order by id"));
        // je becomes a target with value_type 2, next to a common count target with value_type 0.
        assertArrayEquals(new String[] { "sale_t_commontargenum", "0", "sale_t_je", "2" },
                rows("select id,value_type from xt_count_target where count_id='sale_c_' order by id"));
        // The one chart option seeded with an empty count_id is copied for this template. Its id
        // joins count id, type and source id: sale_c_ + bar + c1.
        assertArrayEquals(new String[] { "sale_c_barc1", "1" }, rows("select id,value from xt_count_chart_option where count_id='sale_c_'"));

        // 写入脚本文件 c:count_<表><序号>; 文件中的脚本可执行
        File file = new File("c:count_sale_9");
        // The generator writes to a fixed path built from table and suffix. The finally block
        // deletes it even when a check fails.
        try {
            // Arguments: date rq, target je, bm for both group arguments, ifdefine 1, suffix _9,
            // menu 0106.
            CountTemplateGenerator.writeTemplateFile("sale", "rq", "je", "bm", "bm", "1", "_9", "0106");
            // Only lines starting with delete, insert, or three spaces and delete are kept and
            // run; the rest of the file is ignored.
            String script = "";
            for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset()))
                if (line.startsWith("delete") || line.startsWith("insert") || line.startsWith("   delete"))
                    script += line + "\r\n";
            run(script);
        } finally {
            file.delete();
        }
        // Table plus suffix gives the id sale_9_count. The left groups list bm first and then the
        // date group sale_9_gd_rq.
        assertArrayEquals(new String[] { "sale_9_t_je", "sale_9_g_bm", "sale_9_g_bm,sale_9_gd_rq", "1" },
                rows("select default_target_ids,default_head_group,default_left_groups,ifdefine from xt_count where id='sale_9_count'"));
        // The chart option id is the count id plus barc1.
        assertEquals("sale_9_count", rows("select count_id from xt_count_chart_option where id='sale_9_countbarc1'")[0]);
        // Menu 0106 now opens sale_9_countModul.
        assertEquals("sale_9_countModul", rows("select modul_id from xt_menu_tree where id='0106'")[0]);
        // je passed as the date column is refused, and the message names the column.
        refuses("日期的字段名称不正确：je", () -> { CountTemplateGenerator.writeTemplateFile("sale", "je", "je", "", "", "1", "_9", "0106"); return ""; });
        // rq passed as the left group is refused the same way.
        refuses("默认的左侧统计分类错误：rq", () -> { CountTemplateGenerator.writeTemplateFile("sale", "rq", "je", "", "rq", "1", "_9", "0106"); return ""; });
    }

    @Test
    public void rebuildForTableAddsTheMasterToTheListsAndCountGroups() {
        // 表间的其他关联 (订单的 kh 引用客户)
        DbExecutor.execute("insert into xt_table_other_relation values ('r1','kh_da','','客户','kh','khmc','','khxz')\r\n"
                + "insert into xt_count (id,list_id) values ('ord_c_','ord_List')");
        // Rebuilding ord through the relation on its kh column adds kh_da to ord_List. It also
        // adds kh_da keyword, filter and list items, and a row in xt_table_relation.
        ListSqlBuilder.rebuildForTable("ord");
        ListSqlBuilder.rebuildForTable("ord"); // 重建不重复加表
        // After two rebuilds, kh_da appears once in table_names.
        assertEquals("ord,kh_da", rows("select table_names from xt_list where id='ord_List'")[0]);
        assertArrayEquals(new String[] { "ord_kh_da", "ord", "kh", "kh_da", "id" },
                rows("select id,main_table_name,main_col_name,sub_table_name,sub_table_col_name from xt_table_relation"));
        // Only khmc, flagged is_list_keyword_item, becomes a keyword item. Its id joins list,
        // table and column with underscores.
        assertArrayEquals(new String[] { "ord_List_kh_da_khmc" }, rows("select id from xt_list_keyword_item where list_id='ord_List'"));
        // Filter ids join table and column without an underscore (ord_List_kh_dadq). Titles carry
        // the table display name in brackets, and dq keeps its option source 202.
        assertArrayEquals(new String[] { "ord_List_kh_dadq", "[客户]地区", "202", "ord_List_kh_dakhmc", "[客户]名称", "" },
                rows("select id,item_title,item_option_id from xt_list_filter_item where list_id='ord_List' order by id"));
        // List items use the underscored id form and get an item_type for each column.
        assertArrayEquals(new String[] { "ord_List_kh_da_dq", "030", "ord_List_kh_da_khmc", "090" },
                rows("select id,item_type from xt_list_item where list_id='ord_List' order by id"));
        // The count groups of ord_c_ come from kh_da's coded column dq, plus a _sf group on
        // shengfen, and from ord's own column kh with option khxz.
        assertArrayEquals(new String[] { "ord_c_kh_da_g_dq", "kh_da", "202", "ord_c_kh_da_g_dq_sf", "kh_da", "shengfen", "ord_c_kh_da_g_kh", "ord", "khxz" },
                rows("select id,table_name,option_id from xt_count_group where count_id='ord_c_' order by id"));

        // 名称为 kh_da 前缀的表 kh 也关联到订单: 重建 kh 不删 kh_da 的项目; 已有四个表的列表中第三列的序号不溢出
        DbExecutor.execute("insert into xt_table_other_relation values ('r2','kh','','客商','kh','mc,dz','','')\r\n"
                + "insert into xt_tables (id,table_name,display_name) values ('kh','kh','客商')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,is_list_keyword_item) values ('h1','kh',1,'mc','名称','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,item_option_source_id) values ('h2','kh',2,'lx','类型','203')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name) values ('h3','kh',3,'dz','地址')\r\n"
                + "insert into xt_list (id,table_names) values ('ord_for_count_List','ord,a,b,kh_da')");
        // kh_da's name starts with kh. After the rebuild, the kh_da items sit next to the new kh
        // items instead of being removed.
        ListSqlBuilder.rebuildForTable("ord");
        // Only mc is a keyword column of kh, so it is the single new keyword item.
        assertArrayEquals(new String[] { "ord_List_kh_da_khmc", "ord_List_kh_mc" }, rows("select id from xt_list_keyword_item where list_id='ord_List' order by id"));
        assertArrayEquals(new String[] { "ord_List_kh_dadq", "ord_List_kh_dakhmc", "ord_List_khdz", "ord_List_khlx", "ord_List_khmc" },
                rows("select id from xt_list_filter_item where list_id='ord_List' order by id"));
        assertArrayEquals(new String[] { "ord_List_kh_da_dq", "ord_List_kh_da_khmc", "ord_List_kh_dz", "ord_List_kh_lx", "ord_List_kh_mc" },
                rows("select id from xt_list_item where list_id='ord_List' order by id"));
        // kh adds only ord_c_kh_g_lx, from its coded column lx.
        assertArrayEquals(new String[] { "ord_c_kh_da_g_dq", "ord_c_kh_da_g_dq_sf", "ord_c_kh_da_g_kh", "ord_c_kh_g_lx" },
                rows("select id from xt_count_group where count_id='ord_c_' order by id"));
        // The list already holds four tables. The kh items, sorted by id descending (mc, lx, dz,
        // which are definition rows 1 to 3), get row_index 2000000000 to 4000000000. The last two
        // exceed Integer.MAX_VALUE (2147483647) and are still stored as written.
        assertArrayEquals(new String[] { "ord_for_count_List_kh_mc", "2000000000", "ord_for_count_List_kh_lx", "3000000000", "ord_for_count_List_kh_dz", "4000000000" },
                rows("select id,row_index from xt_list_item where list_id='ord_for_count_List' and table_name='kh' order by id desc"));
    }

    @Test
    public void createRedBillCopyRegistersTheRedCopy() throws Exception {
        // The 0103 permission page is built once before the red copy exists. The later call then
        // shows that the new modul appears even though module definitions were already loaded.
        ModulPermissions.buildPermissionRows("admin", "0103", TestRequest.of()); // 权限页面已装入模块定义
        RedBillCopySql.createRedBillCopy("sale", "-1*je,rq", "je,rq", "", "", "", "红字销售单");
        // The call runs twice, yet each query below finds exactly one row under ids derived from
        // the table: xt_bc_ch_sale, bcm_sale, xt_bmd_bcm_sale and xt_qxzqx_bcm_sale.
        RedBillCopySql.createRedBillCopy("sale", "-1*je,rq", "je,rq", "", "", "", "红字销售单");
        // The source list is sale_List, and the target bill is sale_add, the only bill with an
        // area on sale.
        assertArrayEquals(new String[] { "红字销售单", "sale_List", "-1*je,rq", "je,rq", "sale_add" },
                rows("select bill_name,source_list_id,source_cols,target_cols,target_bill_id from xt_bill_copy where id='xt_bc_ch_sale'"));
        // The modul displays the copy and has type 27. Its next_modul_id is the list modul
        // sale_listModul.
        assertArrayEquals(new String[] { "xt_bc_ch_sale", "27", "sale_listModul" },
                rows("select display_bill_id,modul_type,next_modul_id from xt_modul where id='bcm_sale'"));
        // The copy is attached to sale_detail, the display bill of sale_detailModul, with
        // is_father 1.
        assertArrayEquals(new String[] { "sale_detail", "bcm_sale", "1" },
                rows("select bill_id,modul_id,is_father from xt_bill_modul_define where id='xt_bmd_bcm_sale'"));
        // admin gets data_qx 4 and data_tdbmqxlx 1 on the red modul.
        assertArrayEquals(new String[] { "admin", "bcm_sale", "4", "1" },
                rows("select qxz_id,modul_id,data_qx,data_tdbmqxlx from xt_qxz_qx where id='xt_qxzqx_bcm_sale'"));
        // 红字模块依赖详情单据, 在详情菜单的权限页面上
        assertTrue(ModulPermissions.buildPermissionRows("admin", "0103", TestRequest.of())[0].contains("value=\"bcm_sale\""));
        // Source columns whose first entry lacks the -1* prefix are refused, and the message names
        // the table.
        refuses("sale回冲创建错误：需要把进行是否红字标志的检查字段，写在主表或子表复制的第一个字段，其特殊标志为<-1*>，例如 -1*sl",
                () -> { RedBillCopySql.createRedBillCopy("sale", "je", "je", "", "", "", "x"); return ""; });
    }

}
