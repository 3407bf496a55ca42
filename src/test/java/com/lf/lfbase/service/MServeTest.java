/*
 * Drives the mobile endpoint end to end. setUp creates the delivery-note tables and fills the
 * menu, bill layout, column definitions, relation, popup, extra SQL, users, permission group and
 * modules. It then clears every definition cache so they reload from these rows, issues a token
 * for zhang's logged-in session, and starts the webapp in Jetty on a free port. Each test sends
 * options through post(), which appends the shared static token, and checks the answer text or the
 * database. Tests that switch the token or change seeded rows put them back in finally.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.TestVendor;
import com.lf.lfbase.common.*;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import com.lf.lfbase.util.Md5Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 手机端接口: 每个 option 经 HTTP 提交到 Jetty 中的 webapp (web.xml 注册的 /MServe).
 * 模块 xs_fhd (发货单, 明细 xs_fhd_mx); 用户 zhang 的权限组 g1 有列表, 审核, 修改, 删除权限; 测试从已登录的会话开始.
 */
public class MServeTest {
    /**
     * Column order of every definition tuple below: after the type come default_value, is_hidden,
     * is_detail, is_list_keyword_item, decimal_num, then the mobile add, update and list flags. So
     * bz (d6) is left out of detail and add but shown for editing, and djh is the one list column
     * until d4 is updated further down.
     */
    private static final String MD = "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,"
            + "default_value,is_hidden,is_detail,is_list_keyword_item,decimal_num,is_add_m,is_update_m,is_list_m) values ";
    /**
     * Started once for the class and stopped in tearDown; url holds the port picked at start-up,
     * and token the session that every post sends.
     */
    private static Server server;
    private static String url, token;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open("MServeTest");
        TestVendor.start();
        // 模块的业务表: 发货单 (shzt 审核状态, shr 审核人, shrq 审核日期) 及其明细
        String s = "create table xs_fhd (id varchar(50) primary key, djh varchar(50) not null default '', rq varchar(20) not null default '',"
                + " khmc varchar(255) not null default '', ywy varchar(50) not null default '', je numeric(19,8) not null default 0,"
                + " bz varchar(2000) not null default '', shzt varchar(10) not null default '0', shr varchar(50) not null default '', shrq varchar(20) not null default '')\r\n"
                + "create table xs_fhd_mx (id varchar(50) primary key, fhd_id varchar(50) not null default '', chmc varchar(255) not null default '',"
                + " sl int not null default 0, dj numeric(19,8) not null default 0, je numeric(19,8) not null default 0, jhrq varchar(20) not null default '')\r\n"
                + "update xt_enetip set zhanghao='demo' where id='001'\r\nupdate xt_xtxx set xlh='SN1' where id='1'\r\n"
                + "insert into xt_bm (id,name) values ('001','总部')\r\n"
                + "insert into xt_yh (id,zhanghao,password,name,bm_id) values ('u1','zhang','" + pwd("111") + "','张三','001')\r\n"
                + "insert into xt_yh (id,zhanghao,name,bm_id) values ('u2','li','李四','001')\r\n"
                + "insert into xt_qxz (id,name) values ('g1','销售')\r\ninsert into xt_yh_qxz (yh_id,qxz_id) values ('u1','g1')\r\n"
                + "insert into xt_menu_tree_m (id,name,modul_id,next_type,next_modul_id,next_link_address,icon,list_icon) values "
                + "('01','发货单','xs_fhd_listModul','modul','xs_fhd_detailModul','detail.html','fhd.png','fhd.png')\r\n"
                + "insert into xt_menu_tree_m (id,name,link_address,icon) values ('02','说明书','help.html','help.png')\r\n"
                + "insert into xt_menu_tree_m (id,name,modul_id,next_type) values ('03','客户表','kh_da_listModul','modul')\r\n"
                + "insert into xt_bills (id) values ('xs_fhd_bill')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,area_order,table_name,table_prefix,define_name) values "
                + "('a1','xs_fhd_bill','0',1,'xs_fhd','m','xs_fhd'),('a2','xs_fhd_bill','1',2,'xs_fhd_mx','s','xs_fhd_mx')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,bdxmlx,popup_id,popup_filter,formula,decimal_num,change_items) values "
                + "('i1','a1',1,'rq','130','','','',0,''),('i2','a1',2,'ywy','120','win_yh','zhanghao','',0,''),"
                + "('i3','a2',1,'je','','','','[sl]*[dj]',2,''),('i4','a2',2,'sl','','','','',0,'je')\r\n"
                + "insert into xt_tables (id,table_name,display_name,shbz) values ('xs_fhd','xs_fhd','发货单','1'),"
                + "('xs_fhd_mx','xs_fhd_mx','发货明细','0'),('xt_yh','xt_yh','用户','0')\r\n"
                + MD + "('d1','xs_fhd',1,'djh','单号','4','','0','1','1',0,'1','1','1'),('d2','xs_fhd',2,'rq','日期','3','getdate','0','1','0',0,'1','1','0'),"
                + "('d3','xs_fhd',3,'khmc','客户','4','','0','1','1',0,'1','1','0'),('d4','xs_fhd',4,'ywy','业务员','4','','0','1','0',0,'1','1','0'),"
                + "('d5','xs_fhd',5,'je','金额','2','','0','1','0',2,'1','1','0'),('d6','xs_fhd',6,'bz','备注','4','','0','0','0',0,'0','1','0')\r\n"
                + MD + "('e1','xs_fhd_mx',1,'fhd_id','发货单','4','','1','0','0',0,'0','0','0'),('e2','xs_fhd_mx',2,'chmc','商品','4','','0','1','0',0,'1','1','0'),"
                + "('e3','xs_fhd_mx',3,'sl','数量','6','','0','1','0',0,'1','1','0'),('e4','xs_fhd_mx',4,'dj','单价','2','','0','1','0',2,'1','1','0'),"
                + "('e5','xs_fhd_mx',5,'je','金额','2','','0','1','0',2,'1','1','0'),('e6','xs_fhd_mx',6,'jhrq','交货日期','3','getdate','0','1','0',0,'1','1','0'),"
                + "('y1','xt_yh',1,'zhanghao','账号','4','','0','1','1',0,'0','0','0')\r\n"
                + "update xt_tables_define set bdxmlx='030',item_option_source_id='001',is_list_m='1' where id='d4'\r\n"
                + "insert into xt_table_relation (id,main_table_name,main_col_name,sub_table_name,sub_table_col_name) values ('r1','xs_fhd','id','xs_fhd_mx','fhd_id')\r\n"
                + "insert into xt_popups (id,popup_title,popup_list_title,popup_table_name,keywords_table_col_names,display_table_col_names,"
                + "primary_col_name,display_line,max_display_line) values ('win_yh','用户','账号,姓名','xt_yh','zhanghao,name','zhanghao,name','id','10','-1')\r\n"
                + "insert into xt_bill_extra_sql (id,table_name,opt,sql_text) values ('x1','xs_fhd','0','update xs_fhd set bz=''saved'' where id=''[id]''')\r\n";
        // Each of the seven operations gets a module on the same bill; g1 is granted all of them
        // except add and detail.
        for (String m : new String[] { "list", "detail", "add", "modify", "delete", "shenhe", "qishen" }) {
            s += "insert into xt_modul (id,table_name,display_bill_id) values ('xs_fhd_" + m + "Modul','xs_fhd','xs_fhd_bill')\r\n";
            if (!m.equals("add") && !m.equals("detail"))
                s += "insert into xt_qxz_qx (id,qxz_id,modul_id) values ('" + m + "','g1','xs_fhd_" + m + "Modul')\r\n";
        }
        // f1 to f7 get je i×10; for example f2 has 20, shown as "20.00" in the detail test. Only
        // f1 gets sub rows.
        for (int i = 1; i <= 7; i++)
            s += "insert into xs_fhd (id,djh,khmc,ywy,je) values ('f" + i + "','FH-" + i + "','客户" + i + "','u1'," + i + "0)\r\n";
        DbExecutor.execute(s + "insert into xs_fhd_mx (id,fhd_id,chmc,sl,dj,je) values ('s1','f1','螺丝',2,1.5,3),('s2','f1','螺母',4,0.5,2)");
        // The caches are emptied after the rows exist, so definitions loaded by other test classes
        // in this JVM cannot hide the ones just inserted.
        BillDefineCache.clear();
        FormCache.clearForms();
        TableDefCache.clearCache();
        TableRelationCache.resetCache();
        AccessChecker.clear();
        CodeTable.clear();
        ExtraSqlBuilder.clear();
        // The token is issued in the test process. Parent-loader priority below makes the webapp
        // load these classes from the test class path, so it sees the token store filled here.
        token = Api.getTokenAndSetStore(session("zhang"));
        // Port 0 lets the system pick a free port, which is read back from the connector once the
        // server has started.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/MServe";
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
    }

    private static String pwd(String p) {
        // Passwords are stored as the upper-case MD5 hex of the plain text; the setPwd test
        // compares against this form.
        return Md5Util.md5(p).toUpperCase();
    }

    /** 登录后保存的会话 (同 MobileController.login) */
    private static HttpSession session(String zhanghao) {
        HashMap<String, Object> a = new HashMap<String, Object>();
        a.put("login", "true");
        a.put("zhanghao", zhanghao);
        a.put("userInfo", UserContext.queryUserInfo(zhanghao, "127.0.0.1"));
        // userId is the first element of the userInfo array.
        a.put("userId", ((String[]) a.get("userInfo"))[0]);
        a.put("userQxz", UserContext.queryUserPermissions(zhanghao));
        return TestRequest.of(a).getSession();
    }

    /** POST option 及成对的参数 (另加 token), 返回应答 */
    private static String post(String option, String... params) throws IOException {
        // option and token go in unencoded, and parameter names are sent as given; only the values
        // are URL-encoded as UTF-8.
        String body = "option=" + option + "&token=" + token;
        for (int i = 0; i < params.length; i += 2)
            body += "&" + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // A non-success status makes getInputStream throw IOException, so a server error fails the
        // test instead of returning text.
        return IOUtils.toString(c.getInputStream(), "UTF-8");
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts, and
        // quote makes part literal. For example, count("x<li>y<li>", "<li>") splits into 3 pieces
        // and returns 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** 提交的表单数据: 主表各项, 明细行以 #$* 连接 */
    private static String form(String main, String... rows) throws IOException {
        // Rows are joined with #$* before encoding, so the separator reaches the server intact
        // inside the single sub_content value.
        return main + "&sub_content=" + enc(String.join("#$*", rows));
    }

    @Test
    public void loginIsRefusedByTheVendorSessionCheck() throws Exception {
        // The session_id, an MD5 hex plus one extra character, fails the vendor check. Login
        // therefore answers error 500 with the vendor login address for this eid and serial
        // number.
        String answer = post("login", "username", "zhang", "password", "111", "session_id", Md5Util.md5("x") + "x");
        assertEquals("({error:'500',result:'非法调用,请您自重!',addr:'http://enet.vendor.example/mlogin.html?eid=demo&sn=SN1',token:''})", answer);
    }

    @Test
    public void menuListsTheEntriesTheUserMayOpen() throws Exception {
        String menu = post("getMenu");
        // The menu shows the list entry and the plain link but not 03, whose module g1 lacks; a
        // token missing from the store gets "no_login".
        assertTrue(menu, menu.contains(",zhang") && menu.contains("发货单") && menu.contains("说明书"));
        assertFalse(menu, menu.contains("客户表"));
        token = "none";
        try {
            assertEquals("no_login", post("getMenu"));
        } finally {
            token = Api.getTokenAndSetStore(session("zhang"));
        }
    }

    private static String[] list(String nextType, String... more) {
        // The first twelve strings are the fixed list parameters; copyOf pads with nulls to make
        // room, and arraycopy puts the extra pairs after them.
        String[] p = Arrays.copyOf(new String[] { "modul_id", "xs_fhd_listModul", "next_type", nextType, "next_modul_id", "xs_fhd_detailModul",
                "ip", "http://h", "fk_name", "ywy", "fk_id", "u1" }, 12 + more.length);
        System.arraycopy(more, 0, p, 12, more.length);
        return p;
    }

    @Test
    public void listPagesByFiveAndFiltersByKeyword() throws Exception {
        String first = post("getList", list("modul"));
        // Seven records in pages of five: page one holds five items and a load-next-page entry,
        // and page two holds the remaining two; FH-7 appears on page one.
        assertEquals(5, count(first, "<li class='style_list_li'>"));
        assertTrue(first, first.contains("<img src='fhd.png' class='ui-li-icon'>FH-7<p>业务员:张三</p>") && first.contains("点击加载下一页"));
        String second = post("getList", list("modul", "page", "2"));
        assertEquals(2, count(second, "<li class='style_list_li'>"));
        // The keyword matches khmc, a list keyword column, which leaves FH-3 alone; with next_type
        // menu the item link carries display_title.
        String found = post("getList", list("menu", "keyword", "客户3")); // 下一级为菜单
        assertTrue(found, found.contains("display_title=FH-3' data-transition='slide' rel='external' ><img src='fhd.png' class='ui-li-icon'>FH-3<p>业务员:张三</p>"));
        assertEquals(1, count(found, "<li class='style_list_li'>"));
    }

    @Test
    public void listEscapesTheKeywordAndTheBackLinkAndTakesABlankIcon() throws Exception {
        String list = post("getList", list("modul", "keyword", "客户'<b>", "back_url_maintolist", "menu.html?t='1'"));
        // Single quotes and angle brackets in the keyword and in the back link come back as HTML
        // entities.
        assertTrue(list, list.contains("value='客户&#39;&lt;b&gt;'") && list.contains("<a href='menu.html?t=&#39;1&#39;'"));
        DbExecutor.execute("update xt_menu_tree_m set list_icon='' where id='01'");
        try {
            // An empty list_icon still yields an img tag with an empty src; the icon is put back
            // in finally.
            assertTrue(post("getList", list("modul")).contains("<img src='' class='ui-li-icon'>FH-7"));
        } finally {
            DbExecutor.execute("update xt_menu_tree_m set list_icon='fhd.png' where id='01'");
        }
        DbExecutor.execute("update xs_fhd set djh='FH''3' where id='f3'");
        try {
            // A quote in djh is escaped inside the display_title link too, and djh is restored
            // afterwards.
            assertTrue(post("getList", list("menu", "keyword", "客户3")).contains("&id=f3&display_title=FH&#39;3'"));
        } finally {
            DbExecutor.execute("update xs_fhd set djh='FH-3' where id='f3'");
        }
    }

    @Test
    public void detailShowsDetailFieldsAndTheButtonsTheUserMayUse() throws Exception {
        String detail = post("getDetail", "modul_id", "xs_fhd_detailModul", "id", "f2");
        // je 20 shows with d5's two decimals, and goSubDetail appears because relation r1 gives
        // xs_fhd a sub table. The approve, modify and delete buttons match g1's permissions, and
        // bz (is_detail '0') is absent. An unknown id gets a not-found notice.
        assertTrue(detail, detail.contains("单号：</font>FH-2") && detail.contains("金额：</font>20.00") && detail.contains("goSubDetail"));
        assertTrue(detail, detail.contains(">审核<") && detail.contains(">修改<") && detail.contains(">删除<"));
        assertFalse(detail, detail.contains("备注"));
        assertEquals("温馨提示:查无此详情", post("getDetail", "modul_id", "xs_fhd_detailModul", "id", "none"));
    }

    @Test
    public void subDetailListsTheSubRows() throws Exception {
        String rows = post("getSubDetail", "modul_id", "xs_fhd_detailModul", "id", "f1");
        // f1's two sub rows come back, and dj 1.5 shows as 1.50 per e4's two decimals.
        assertEquals(2, count(rows, "<li>"));
        assertTrue(rows, rows.contains("商品:</font>螺丝") && rows.contains("单价:</font>1.50"));
    }

    @Test
    public void addFormShowsTheAddFieldsWithResolvedDefaults() throws Exception {
        post("getAdd", "modul_id", "xs_fhd_addModul");
        String add = post("getAdd", "modul_id", "xs_fhd_addModul");
        String today = StringUtil.today();
        // The answer is script text with escaped quotes, hence \' in the patterns; both getdate
        // defaults resolve to today's date.
        assertEquals(add, 2, count(add, "value=\\'" + today + "\\'")); // m_rq, s_jhrq
        // bz is not an add field, yet it is still sent as a hidden input, and ywy gets a select
        // placeholder.
        assertTrue(add, add.contains("<input type=\\'hidden\\' name=\\'m_bz\\'") && add.contains("placeholder=\\'请选择业务员\\'"));
        // Four backslashes in the Java literal match one literal backslash before each quote. The
        // check is that the sl input calls the je recalculation on change, which comes from i4's
        // change_items.
        assertTrue(add, Pattern.compile("id=\\\\'s_sl\\\\'[^>]*onchange=\\\\'_sub_count_s_je\\(this\\);").matcher(add).find() && add.contains("id=\\'s_je\\' "));
        // The generated function writes je and rounds through *100)/100, that is, to i3's two
        // decimals.
        assertTrue(add, add.contains("function _sub_count_s_je(obj){") && add.contains("$(\\\"#s_je\\\").val(") && add.contains("*100)/100"));
        // Resolving defaults for the form leaves the cached column definition holding the rule
        // text getdate.
        assertEquals("getdate", TableDefCache.getTableDefine("xs_fhd").copyColumn("rq").defaultValue);
    }

    @Test
    public void subFormSavesTheRecordItsSubRowsAndTheExtraSql() throws Exception {
        // The second sub row sends empty sl and dj.
        assertEquals("ok", post("subForm", "modul_id", "xs_fhd_addModul", "data",
                form("m_djh=FH-9&m_khmc=" + enc("客户9") + "&m_je=12.5", "s_chmc=" + enc("垫片") + "&s_sl=3&s_dj=2", "s_chmc=x&s_sl=&s_dj=")));
        String[] row = DbQuery.query("select id,je,bz from xs_fhd where djh='FH-9'");
        // je 12.5 reads back with eight decimals, and bz holds 'saved', written by extra SQL x1
        // once the record exists.
        assertEquals("12.50000000,saved", row[1] + "," + row[2]);
        // Ordering by sl desc puts 垫片 (3) before x, whose empty sl was stored as 0.
        assertEquals("垫片,3,x,0", StringUtil.join(DbQuery.query("select chmc,sl from xs_fhd_mx where fhd_id=? order by sl desc", row[0]), ","));
    }

    @Test
    public void editFormShowsTheUpdateFieldsAndTheSubRows() throws Exception {
        String edit = post("getEdit", "modul_id", "xs_fhd_modifyModul", "id", "f1");
        assertTrue(edit, edit.contains("value=\\'FH-1\\'") && edit.contains("title=\\'备注\\'"));
        // Each existing sub row is sent back as a URL-encoded form string, with 螺丝 in UTF-8
        // percent codes, and rows are joined by #$*.
        assertTrue(edit, edit.contains("s_chmc=%E8%9E%BA%E4%B8%9D&s_sl=2&") && edit.contains("#$*"));
    }

    @Test
    public void editSavesTheRecordAndReplacesItsSubRows() throws Exception {
        // e1 starts with two sub rows, so the test can tell replacement from appending.
        DbExecutor.execute("insert into xs_fhd (id,djh) values ('e1','FH-E')\r\ninsert into xs_fhd_mx (id,fhd_id) values ('es1','e1'),('es2','e1')");
        String answer = post("editForm", "modul_id", "xs_fhd_modifyModul", "data",
                form("m_id=e1&m_djh=FH-E&m_khmc=" + enc("新客户") + "&m_je=&m_bz=b", "s_chmc=y&s_sl=1&s_dj=4&s_je=4"));
        assertTrue(answer.startsWith("({result:'ok'"));
        // The empty m_je is stored as 0.
        assertEquals("1", DbQuery.query("select count(*) from xs_fhd where id='e1' and khmc='新客户' and je=0 and bz='b'")[0]);
        // The one posted sub row is all that remains; es1 and es2 are gone.
        assertEquals("y", StringUtil.join(DbQuery.query("select chmc from xs_fhd_mx where fhd_id='e1'"), ","));
    }

    @Test
    public void saveAndEditNeedALogin() throws Exception {
        String mine = token;
        token = "none";
        try {
            assertEquals("no_login", post("subForm", "modul_id", "xs_fhd_addModul", "data", form("m_djh=FH-N", "s_chmc=n")));
            assertEquals("no_login", post("editForm", "modul_id", "xs_fhd_modifyModul", "data", form("m_id=f3&m_djh=FH-N", "s_chmc=n")));
        } finally {
            token = mine;
        }
        // Neither call wrote anything: there is no FH-N record and no n sub row, and f3 keeps its
        // number.
        assertEquals(0, DbQuery.query("select id from xs_fhd where djh='FH-N' union all select id from xs_fhd_mx where chmc='n'").length);
        assertEquals("FH-3", DbQuery.query("select djh from xs_fhd where id='f3'")[0]);
    }

    @Test
    public void deleteRemovesTheRecordAndItsSubRows() throws Exception {
        DbExecutor.execute("insert into xs_fhd (id,djh) values ('d1','FH-D')\r\ninsert into xs_fhd_mx (id,fhd_id) values ('ds1','d1')");
        assertEquals("ok", post("delData", "modul_id", "xs_fhd_deleteModul", "id", "d1"));
        // The sub row goes with the record, following relation r1 from xs_fhd.id to
        // xs_fhd_mx.fhd_id.
        assertEquals(0, DbQuery.query("select id from xs_fhd where id='d1' union all select id from xs_fhd_mx where fhd_id='d1'").length);
    }

    @Test
    public void deleteApproveAndEditAreRefusedWithoutTheirRights() throws Exception {
        String mine = token;
        token = Api.getTokenAndSetStore(session("li")); // 李四没有权限组
        try {
            assertEquals("温馨提示:您没有删除权限!", post("delData", "modul_id", "xs_fhd_deleteModul", "id", "f1"));
            assertEquals("温馨提示:您没有审核权限!", post("shenheData", "modul_id", "xs_fhd_shenheModul", "id", "f1"));
            assertEquals("温馨提示:您没有取消审核权限!", post("qxshenheData", "modul_id", "xs_fhd_qishenModul", "id", "f1"));
            assertTrue(post("editForm", "modul_id", "xs_fhd_modifyModul", "data", form("m_id=f1&m_djh=FH-N", "s_chmc=n")).startsWith("({result:'no'"));
        } finally {
            token = mine;
        }
        // f1 is untouched: one main row with its number and shzt '0', plus its two sub rows, makes
        // 3.
        assertEquals(3, DbQuery.query("select id from xs_fhd where id='f1' and djh='FH-1' and shzt='0' union all select id from xs_fhd_mx where fhd_id='f1'").length);
    }

    @Test
    public void approveSetsAndCancelClearsShzt() throws Exception {
        assertEquals("ok", post("shenheData", "modul_id", "xs_fhd_shenheModul", "id", "f4"));
        // Approval writes shzt 1, the approver's user id and today's date; in between, the detail
        // offers a cancel button, and cancelling clears all three.
        assertEquals("1|u1|" + StringUtil.today(), StringUtil.join(DbQuery.query("select shzt,shr,shrq from xs_fhd where id='f4'"), "|"));
        assertTrue(post("getDetail", "modul_id", "xs_fhd_detailModul", "id", "f4").contains(">取消审核<"));
        assertEquals("ok", post("qxshenheData", "modul_id", "xs_fhd_qishenModul", "id", "f4"));
        assertEquals("0||", StringUtil.join(DbQuery.query("select shzt,shr,shrq from xs_fhd where id='f4'"), "|"));
    }

    @Test
    public void setPwdRefusesAWrongOldPasswordAndChangesOnARightOne() throws Exception {
        // Each failure returns error 402 with its reason, and success stores pwd("a").
        assertEquals("({error:'402',result:'您的原密码不正确!'})", post("setPwd", "data", "oldpwd=222&newpwd1=a&newpwd2=a"));
        assertEquals("({error:'402',result:'两次输入的新密码不一致'})", post("setPwd", "data", "oldpwd=111&newpwd1=a&newpwd2=b"));
        assertEquals("({error:'ok',result:'密码修改成功!'})", post("setPwd", "data", "oldpwd=111&newpwd1=a&newpwd2=a"));
        assertEquals(pwd("a"), DbQuery.query("select password from xt_yh where id='u1'")[0]);
        // The password is set back to the hash of 111, so the seed holds for the rest of the
        // class.
        DbExecutor.execute("update xt_yh set password=? where id='u1'", pwd("111"));
    }

    @Test
    public void loginOutDropsTheToken() throws Exception {
        String mine = token;
        // li's own token is logged out, so zhang's shared token stays valid for the other tests.
        token = Api.getTokenAndSetStore(session("li"));
        try {
            assertEquals("({result:'loginout'})", post("loginOut"));
            assertEquals("no_login", post("getMenu"));
        } finally {
            token = mine;
        }
    }

    @Test
    public void popupListsThePopupRows() throws Exception {
        String popup = post("getPopup", "popid", "win_yh", "bringinitems", "zhanghao,name", "itemcols", "m_ywy");
        // Both xt_yh rows are listed; the radio value joins the bringinitems columns and then the
        // primary id u1.
        assertEquals(2, count(popup, "name='pop_select_radio'"));
        assertTrue(popup, popup.contains("value='zhang,张三,u1'") && popup.contains("<h1>li&nbsp;</h1><p style='font-size:14px;font-weight:normal;'>姓名:李四&nbsp;</p>"));
    }

    @Test
    public void vendorOptionsAnswerFromTheVendor() throws Exception {
        // queryCN answers empty for the seeded account, and registerCN answers "0" without
        // changing the account stored in xt_enetip.
        assertEquals("", post("queryCN", "zhanghao", "demo"));
        assertEquals("0", post("registerCN", "zhanghao", "acme", "gsmc", "某公司"));
        assertEquals("demo", DbQuery.query("select zhanghao from xt_enetip where id='001'")[0]);
        String guide = post("loadLuyouMessage");
        // The network guide carries the server address, a router list and a contact field from the
        // vendor answer; connect_server and send_error answer "0" and "1".
        assertTrue(guide, guide.contains("serverIp:'127.0.0.1'") && guide.contains("D-Link") && guide.contains("qq:'10000'"));
        assertEquals("0", post("connect_server"));
        assertEquals("1", post("send_error", "error_ms", "出错了"));
    }

    @Test
    public void networkGuideWithoutAnAnswerFromTheVendor() throws Exception {
        String address = EnetIpMonitor.primaryAddress;
        // Port 1 on localhost has no listener, so the guide falls back to an empty router select
        // with only its placeholder option; the address is restored in finally.
        EnetIpMonitor.primaryAddress = "http://localhost:1/enetip.jsp"; // 无人应答
        try {
            String guide = post("loadLuyouMessage");
            assertTrue(guide, guide.contains("luyouList:'<select") && guide.contains("--请选择--</option></select>'"));
        } finally {
            EnetIpMonitor.primaryAddress = address;
        }
    }

    @Test
    public void staticLinksAndUserCount() throws Exception {
        // The login link is built from the seeded xt_enetip account and xt_xtxx serial number.
        assertEquals("http://enet.vendor.example/mlogin.html?eid=demo&sn=SN1", MServe.getMobileLoginEwm());
        assertTrue(MServe.getMobileDownLoad().startsWith("http://enet.vendor.example/download.html?productType="));
        assertTrue(MServe.getMobileDownLoadForApple().startsWith("http://enet.vendor.example/downloadforapple.html?"));
        // The proxy implements HttpServletResponse with every method returning null, and the
        // request is passed as null.
        Object response = Proxy.newProxyInstance(MServeTest.class.getClassLoader(), new Class[] { HttpServletResponse.class }, (o, m, a) -> null);
        assertEquals("0", MServe.getMobileUserNum(null, (HttpServletResponse) response)); // 厂商不给用户数
    }
}
