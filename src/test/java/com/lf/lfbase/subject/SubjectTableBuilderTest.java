/*
 * Builds the subject page from a small chart of accounts and checks its HTML: the type select and
 * the table of opening balances. Setup inserts two subject types and one direction. It also adds
 * asset subjects 1001 and 1002, with 1002's children 100201 and 100202, plus the liability 2001.
 * The refusal test empties the type table and restores it, clearing CodeTable after each step so
 * the page reads the current rows.
 */
package com.lf.lfbase.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.common.CodeTable;
import com.lf.lfbase.db.DbExecutor;



import org.junit.BeforeClass;
import org.junit.Test;

public class SubjectTableBuilderTest {
    /**
     * Kept as a constant because the refusal test deletes the types and must insert them again.
     */
    private static final String TYPES = "insert cwkmlx (id,name) values ('1','资产')\r\ninsert cwkmlx (id,name) values ('2','负债')";

    @BeforeClass
    public static void setUp() {
        TestDb.open("SubjectTableBuilderTest");
        DbExecutor.execute(TYPES + "\r\ninsert cwjd (id,name) values ('1','借')\r\n"
                + "insert cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx,ncye) values ('1','1001','库存现金','1','1',5)\r\n"
                + "insert cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx) values ('2','1002','银行存款','1','1')\r\n"
                + "insert cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx,ncye) values ('3','100201','工行','1','1',10.5)\r\n"
                + "insert cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx,bmhs,ncye) values ('4','100202','农行','1','1','1',3)\r\n"
                + "insert cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx) values ('5','2001','短期借款','2','2')");
    }

    @Test
    public void pageListsSubjectsOfChosenTypeWithSubtotals() {
        // page[0] holds the type options and page[1] the subject table.
        String[] page = SubjectTableBuilder.buildSubjectTable(TestRequest.of("kmlx", "1"));
        assertTrue(page[0].contains("<option value='1'selected >资产</option><option value='2' >负债</option>"));
        String table = page[1];
        assertTrue(table.contains("&nbsp;借</td>"));
        // 1002 has children, so its field is read-only and shows their sum: 10.5 + 3 = 13.50, even
        // though its own ncye is unset.
        assertTrue(table.contains("class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_1002' value='13.50'"));
        // A leaf subject gets an editable field formatted to two decimals, so 5 shows as 5.00.
        assertTrue(table.contains("<input type=text onchange=\"recountye('1001','1')\" onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_1001' value='5.00'"));
        // Editing a child recomputes its own balance and then its parent 1002 from the dash-joined
        // list of children.
        assertTrue(table.contains("onchange=\"recountye('100201','1');recount('1002','-100201-100202')\""));
        // 100202 has bmhs set, so it is shown as a link to a list page for its id instead of an
        // editable kmbh field.
        assertTrue(table.contains("<a href=\"/emadmin/jsp/common/list.jsp?modul_id=cw_fzhs_qcye_listModul&id=4&_mainCN=cw_kjkm&_mainID=4\""));
        assertFalse(table.contains("name='kmbh_100202'"));
        // Subjects of type 2 are left out when kmlx is 1.
        assertFalse(table.contains("2001"));
    }

    @Test
    public void pageIsRefusedWithoutSubjectTypes() {
        DbExecutor.execute("delete cwkmlx");
        CodeTable.clear();
        try {
            SubjectTableBuilder.buildSubjectTable(TestRequest.of("kmlx", "1"));
            fail();
        } catch (Exception e) {
            assertEquals("在数据库中没有找到科目类型代码。", e.getMessage());
        } finally {
            DbExecutor.execute(TYPES);
            CodeTable.clear();
        }
    }
}
