/*
 * Evaluates FormulaExpression with a shared ReportContext for March 2024. Account 1002 has the
 * children 100201 and 100202, whose cw_kmmxz rows carry figures for months 01 to 03 with record
 * types 1 and 3. Items 01 and 02 hold 150 and 30, and item 03 is the total {01-02}. Bracket
 * formulas read an account figure and brace formulas add up report items. The refusal cases
 * compare each error message in full.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.subject.ReportContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormulaExpressionTest {
    /**
     * Static, filled once in setUp and read by every evaluate call.
     */
    private static final ReportContext context = new ReportContext();

    @BeforeClass
    public static void setUp() {
        TestDb.open("FormulaExpressionTest");
        DbExecutor.execute("insert cw_kjkm (id,kmbh) values ('1','1002')\r\n"
                + "insert cw_kjkm (id,kmbh) values ('2','100201')\r\n"
                + "insert cw_kjkm (id,kmbh) values ('3','100202')\r\n"
                + "insert cw_kmmxz (id,kmbh,nd,yf,jllx,ye) values ('a','100201','2024','01','1',30)\r\n"
                + "insert cw_kmmxz (id,kmbh,nd,yf,jllx,ye) values ('b','100202','2024','01','1',5)\r\n"
                + "insert cw_kmmxz (id,kmbh,nd,yf,jllx,qcye,jfje,dfje,ye) values ('c','100201','2024','03','3',80,40,20,100)\r\n"
                + "insert cw_kmmxz (id,kmbh,nd,yf,jllx,ye) values ('d','100202','2024','03','3',50)\r\n"
                + "insert cw_kmmxz (id,kmbh,nd,yf,jllx,ye) values ('e','100201','2024','02','3',80)");
        context.year = "2024";
        context.month = "03";
        context.itemCodes = new String[] { "01", "02", "03" };
        // Item 03 is a total formula, which the nesting refusals below depend on.
        context.itemFormulas = new String[] { "[1002]", "[100201 ncye]", "{01-02}" };
        context.itemValues.put("01", 150d);
        context.itemValues.put("02", 30d);
    }

    private static String evaluate(String formula) throws LFException {
        return new FormulaExpression(formula, context, "04").evaluate();
    }

    @Test
    public void accountFormulaGivesBalanceOfContextPeriod() throws LFException {
        // [1002] adds the March type 3 balances of its children, 100 + 50 = 150.
        assertEquals("150.00", evaluate("[1002]"));
        // ncye adds the type 1 rows, 30 + 5 = 35, and the leading minus negates it.
        assertEquals("-35.00", evaluate("-[1002 ncye]"));
        assertEquals("40.00", evaluate("+[100201 jfje]"));
        assertEquals("100.00", evaluate("[100201 qmye]"));
        // Only 100201 has a qcye, so the parent gets 80.
        assertEquals("80.00", evaluate("[1002 qcye]")); // 上级科目: 下级科目之和
        assertEquals("150.00", evaluate("[1002 qmye]"));
    }

    @Test
    public void itemFormulaSumsItems() throws LFException {
        // Items 01 to 02 give 150 + 30 = 180, shown with one decimal where account values show
        // two.
        assertEquals("180.0", evaluate("{01-02}"));
        assertEquals("-30.0", evaluate("-{02}"));
    }

    @Test
    public void unknownSubjectAndNestedTotalAreRefused() {
        assertRefused("[9999 qcye]", "表达式：[9999 qcye] 中的科目编号：9999 不正确！");
        // Only ncye, qcye, jfje, dfje and qmye are accepted after the account number.
        assertRefused("[1002 ye]", "表达式：[1002 ye] 的参数不对，请使用（ncye,qcye,jfje,dfje,qmye）中的一种！");
        assertRefused("{03}", "表达式：{03} 的是合计型的，不能嵌套使用,{}中的项目: 03 不能引用，请引用该项目的原始计算公式。");
        // A range whose end is a total item is refused as well.
        assertRefused("{01-03}", "表达式：{01-03} 的范围指定的项目: 03 是合计型的，不能嵌套使用，请引用该项目的原始计算公式。");
        assertRefused("{09}", "表达式：{09} 的格式不对,{}中的项目: 09 不是正确的项目编号");
    }

    private static void assertRefused(String formula, String message) {
        try {
            evaluate(formula);
            // fail throws an AssertionError that the LFException catch does not take, so a formula
            // that evaluates fails the test under its own text.
            fail(formula);
        } catch (LFException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
