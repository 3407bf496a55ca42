/*
 * Checks module and item access, code-table lookups and the session user against one seeded
 * database. setUp loads departments, two users, permission groups and item rules, and clears the
 * CodeTable and AccessChecker caches. It then builds a request whose session holds what
 * UserContext loads for user zhang. Every test reads through that shared request.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.db.DbExecutor;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccessCodeTest {
    private static HttpServletRequest request;

    @BeforeClass
    public static void setUp() {
        TestDb.open("AccessCodeTest");
        // u1 belongs to groups g1 and g2. kh_da_deleteModul is granted only to g9, which u1 lacks.
        // Department ids nest by prefix: 001001001 lies below 001001, which lies below 001.
        DbExecutor.execute("insert into xt_bm (id,name) values ('001','总部')\r\n"
                + "insert into xt_bm (id,name) values ('001001','销售部')\r\n"
                + "insert into xt_bm (id,name) values ('001001001','一组')\r\n"
                + "insert into xt_bm (id,name) values ('002','分公司')\r\n"
                + "insert into xt_yh (id,zhanghao,name,bm_id) values ('u1','zhang','张三','001001')\r\n"
                + "insert into xt_yh (id,zhanghao,name,bm_id) values ('u2','li','李四','002')\r\n"
                + "insert into xt_qxz (id,name) values ('g1','销售')\r\n"
                + "insert into xt_qxz (id,name) values ('g2','查询')\r\n"
                + "insert into xt_yh_qxz (yh_id,qxz_id) values ('u1','g1')\r\n"
                + "insert into xt_yh_qxz (yh_id,qxz_id) values ('u1','g2')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id) values ('1','g1','kh_da_modifyModul')\r\n"
                + "insert into xt_qxz_qx (id,qxz_id,modul_id) values ('2','g9','kh_da_deleteModul')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g1','kh_da','khmc','readonly')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g2','kh_da','khmc','noaccess')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g1','kh_da','dh','noaccess')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g1','kh_da','lxr','noaccess')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g2','kh_da','lxr','noaccess')\r\n"
                + "insert into xt_option_source (id,name,table_name,value_col_name,title_col_name,display_type,is_qx) values ('bmqx','部门','xt_bm','id','name','2','1')");
        // The caches are cleared after seeding so that lookups read these rows.
        CodeTable.clear();
        AccessChecker.clear();
        // 登录后会话中的用户信息和权限组
        HashMap<String, Object> session = new HashMap<String, Object>();
        session.put("userInfo", UserContext.queryUserInfo("zhang", "10.0.0.5"));
        session.put("userQxz", UserContext.queryUserPermissions("zhang"));
        request = TestRequest.of(session);
    }

    @Test
    public void hasAccessOnlyForModulsOfTheUsersGroups() {
        assertTrue(AccessChecker.hasAccess(request, "kh_da_modifyModul"));
        // Only g9 holds this modul, so u1 is refused.
        assertFalse(AccessChecker.hasAccess(request, "kh_da_deleteModul"));
    }

    @Test
    public void itemAccessIsTheLeastRestrictionOfTheGroups() {
        // For khmc, g1 says readonly and g2 noaccess, and the result is the looser readonly. lxr
        // is noaccess in both groups. dh is restricted only by g1, and g2, having no rule, leaves
        // it open, so the result is empty.
        assertEquals("readonly", AccessChecker.checkAccess(request, "kh_da", "khmc", "khmc"));
        assertEquals("noaccess", AccessChecker.checkAccess(request, "kh_da", "lxr", "lxr"));
        assertEquals("", AccessChecker.checkAccess(request, "kh_da", "dh", "dh"));
    }

    @Test
    public void codeLabelsAndSelectedOption() {
        // Each id in a comma list is mapped to its name. u9, which has no row, is kept as is.
        assertEquals("李四", CodeTable.getCodeLabel("001", "u2"));
        assertEquals("张三,李四,u9", CodeTable.getCodeLabel("001", "u1,u2,u9"));
        // The option whose value equals u2 gets the selected attribute.
        assertEquals("<option value='u1'>张三</option><option value='u2' selected>李四</option>",
                CodeTable.buildOptions("001", "u2", request));
    }

    @Test
    public void sessionUserAndNames() {
        UserContext user = UserContext.fromRequest(request);
        assertArrayEquals(new String[] { "u1", "zhang", "001001", "10.0.0.5" },
                new String[] { user.userId, user.userName, user.deptCode, user.userIp });
        assertEquals("销售部", CodeTable.getDeptName(user.deptCode));
        assertEquals("张三", CodeTable.getUserName(user.userId));
    }

    @Test
    public void restrictedCodeTableListsTheUsersDepartmentAndBelow() {
        // bmqx has is_qx 1, so it lists only the user's department 001001 and those below it, as
        // id/name pairs.
        assertArrayEquals(new String[] { "001001", "销售部", "001001001", "一组" }, CodeTable.getCodes("bmqx", request));
        // Code table 000 has no restriction. Its 8 values are all four departments as id/name
        // pairs.
        assertEquals(8, CodeTable.getCodes("000", request).length);
    }

    @Test
    public void treeCodeTables() {
        ListConfig lc = CodeTable.getListConfig("000");
        assertEquals("2", lc.type);
        // prefixOf joins the names of a code's ancestors, each followed by a slash, and leaves out
        // the code's own name.
        assertEquals("总部/销售部/", lc.prefixOf("001001001"));
        assertTrue(CodeTable.isFuzzyCode("xt_bm"));
        assertFalse(CodeTable.isFuzzyCode("xt_yh"));
        // An unknown code table gives a config with an empty items array rather than null.
        assertEquals(0, CodeTable.getListConfig("none").items.length);
    }

}
