/*
 * Tests that saving a permission group's module grants writes the right rows and that the rendered
 * permission page shows them again, on a test database seeded once in setUp. setUp first clears
 * the table, bill, code-table, access and permission caches, so nothing cached earlier hides the
 * seeded rows. It then inserts one table, four modules, a two-level menu, a print module tied to
 * the list bill with the add module as its parent, two departments, and group g1 already holding
 * the add module. The single test checks access, posts a form through savePermissions, reads back
 * xt_qxz_qx and inspects the HTML from buildPermissionRows.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModulPermissionsTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("ModulPermissionsTest");
        TableDefCache.clearCache();
        BillDefineCache.clear();
        CodeTable.clear();
        AccessChecker.clear();
        UserQxRefresher.clear();
        // 菜单 01 下: 列表和新增模块; 打印模块依赖列表单据, 其父模块为新增; 新增的后续模块为详情
        DbExecutor.execute("insert into xt_tables (id,table_name,display_name,jlbz) values ('sale','sale','销售单','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name) values ('s1','sale',1,'je','金额')\r\n"
                + "insert into xt_modul_type (id,name,code_order) values ('t1','查询',1)\r\n"
                + "insert into xt_modul_type (id,name,code_order) values ('t2','新增',2)\r\n"
                + "insert into xt_modul_type (id,name,code_order) values ('t3','打印',3)\r\n"
                + "insert into xt_modul (id,modul_name,table_name,modul_type,display_bill_id) values ('sale_listModul','查询','sale','t1','sale_List')\r\n"
                + "insert into xt_modul (id,modul_name,table_name,modul_type,display_bill_id,next_modul_id,is_bill_item_qx) values ('sale_addModul','新增','sale','t2','sale_add','sale_detailModul','1')\r\n"
                + "insert into xt_modul (id,modul_name,table_name,modul_type) values ('sale_printModul','打印','sale','t3')\r\n"
                + "insert into xt_modul (id,modul_name,table_name) values ('sale_detailModul','详情','sale')\r\n"
                + "insert into xt_menu_tree (id,name,modul_id) values ('01','查询','sale_listModul')\r\n"
                + "insert into xt_menu_tree (id,name,modul_id) values ('0101','新增','sale_addModul')\r\n"
                + "insert into xt_bill_modul_define (id,bill_id,modul_id,is_depand,is_father,bill_modul_id) values ('d1','sale_List','sale_printModul','1','1','sale_addModul')\r\n"
                + "insert into xt_bm (id,name) values ('001','总部')\r\n"
                + "insert into xt_bm (id,name) values ('001001','销售部')\r\n"
                + "insert into xt_yh_qxz (yh_id,qxz_id) values ('u1','g1')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values ('old','g1','sale_addModul','1')");
    }

    @Test
    public void savePermissionsStoresTheTickedRowsAndBuildPermissionRowsShowsThem() {
        // The request carries only the user's groups under userQxz; the seeded row 'old' gives g1
        // the add module but not the list module.
        HttpServletRequest user = TestRequest.of(Collections.singletonMap("userQxz", new String[] { "g1" }));
        assertTrue(AccessChecker.hasAccess(user, "sale_addModul"));
        assertFalse(AccessChecker.hasAccess(user, "sale_listModul"));

        // 勾选第 0 行 (查询, 自定义部门范围) 和第 2 行 (打印); 第 1 行 (新增) 未勾选
        ModulPermissions.savePermissions(TestRequest.of("qxz_id", "g1", "lc", "3", "menu_id", "01",
                "mid_0", "sale_listModul", "bm_0", "2", "zdbm_0", "001001", "zdbmbh_0", "1", "time_0", "30", "filter_0", "je>0",
                "mid_2", "sale_printModul", "bm_2", "1", "zdbmbh_2", "1"));
        // 打印的父模块 (新增) 和新增的后续模块 (详情) 一并授权
        assertArrayEquals(new String[] { "sale_addModul", "1", ",", "0", "", "sale_detailModul", "1", ",", "0", "",
                "sale_listModul", "2", ",001001,", "30", "je>0", "sale_printModul", "1", ",", "0", "" },
                DbQuery.query("select modul_id,data_qx,data_tdbmsqx,limitdays,filter from xt_qxz_qx where qxz_id='g1' order by modul_id"));
        // The expected rows hold sale_addModul only once, so the old row of g1 was replaced rather
        // than kept beside the new grant. No refresh is called between the save and this check, so
        // the new grant shows only because savePermissions refreshes the cached permissions
        // itself.
        assertTrue(AccessChecker.hasAccess(user, "sale_listModul")); // 用户的权限已刷新

        // page[0] is the HTML, and page[1] equals the rowspan of the table cell, 3, for the list,
        // add and print modules of menu 01; the detail module gets no row.
        String[] page = ModulPermissions.buildPermissionRows("g1", "01", TestRequest.of());
        assertEquals("3", page[1]);
        String html = page[0];
        assertTrue(html.contains("rowspan='3' class='x_list_result_td00'>销售单&nbsp;"));
        // Row 0 is rendered checked because g1 now holds sale_listModul.
        assertTrue(html.contains("name=\"mid_0\" value=\"sale_listModul\"   checked>查询"));
        assertTrue(html.contains("<option value=\"2\"  selected>自定义部门范围</option>"));
        // Department 001001 is listed as a child of 001, indented by two &nbsp;, and is selected
        // because it was saved as the custom range of row 0.
        assertTrue(html.contains("<option value=\"001001\"  selected>&nbsp;&nbsp;销售部</option>"));
        assertTrue(html.contains("name=\"time_0\" value=\"30\" > 日内数据</td>"));
        // The stored filter je>0 is HTML-escaped when written back into the input value.
        assertTrue(html.contains("name=\"filter_0\" value=\"je&gt;0\">"));
        // 新增模块可设置表单项目权限
        assertTrue(html.contains("<input type=button id='bdxmqx_1'  class=smallButton"));
        // Only sale_addModul has is_bill_item_qx '1', so the print row at index 2 gets no
        // form-item permission button.
        assertFalse(html.contains("bdxmqx_2"));
        // A menu id without modules yields an empty array rather than a page with zero rows.
        assertEquals(0, ModulPermissions.buildPermissionRows("g1", "09", TestRequest.of()).length);
    }
}
