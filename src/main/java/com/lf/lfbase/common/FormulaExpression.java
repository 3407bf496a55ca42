/*
 * Turns one report-formula term into either a database lookup or a sum of other report items, and
 * later evaluates it to a numeric string. The constructor chooses the branch: text in braces goes
 * to parseCompoundFormula, which checks item codes against the shared ReportContext and stores
 * them in itemCodes; anything else goes to parseAccountFormula, which validates an account code
 * and builds a SQL template in sql. evaluate must run after construction, and it reads isCompound,
 * sign, itemCodes, sql and context as the parse step left them.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.subject.AccountSubjects;
import com.lf.lfbase.subject.ReportContext;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.messaging.StringUtil;

import java.util.StringTokenizer;

/**
 * 括号计算类，用于解析和计算括号类型表达式
 */

public class FormulaExpression {
    /**
     * The trimmed formula text as last parsed; both parse methods overwrite it and use it in their
     * error messages.
     */
    public String expression;
    public int sign; //标志位,默认是正向1,如果是负向则-1

    public boolean isCompound; //是否是合成的项目
    /**
     * SQL template built by parseAccountFormula, holding the ?yyyy and ?mm placeholders that
     * evaluate fills from the context; it stays null for item formulas.
     */
    public String sql;
    /**
     * Item codes the formula refers to: one entry for a single item, or every matching context
     * code for a range; null for account formulas.
     */
    public String [] itemCodes; //本表达式包含的项目集合
    public ReportContext context;

    public FormulaExpression() {
    }

    /**
     * 构造函数
     * @param namedContent
     * @param thisContext
     *        测试表达式：{07} /{08}
     */
    public FormulaExpression(String namedContent, ReportContext thisContext, String compoundItemCode) throws LFException {
        // Reset before parsing, because both parse methods only switch sign to -1 and read it
        // while building their result.
        this.sign = 1;
        this.itemCodes = null;
        // Any text with an opening brace and a closing brace after the first character is treated
        // as an item reference, so "-{07}" and "{07-09}" both go to parseCompoundFormula.
        if ( (namedContent.indexOf("{")>=0) && namedContent.indexOf("}")>0) { //判断是项目引用
            this.isCompound = true; //标志总账表达式

            //取得项目编号
            this.context = thisContext;
            parseCompoundFormula(namedContent);
        } else {
            this.isCompound = false; //是账面表达式
            this.context = thisContext;
            parseAccountFormula(namedContent);
        }
    }

    /**
     * 判断表达式是否正确
     * 测试语句：+[2101 ncye]
     */
    public void parseAccountFormula(String namedContent) throws LFException {
        // The text must start with "[", "+[" or "-[" and end with "]"; for example "+[2101 ncye]"
        // passes both checks and "2101" fails the first one.
        expression = namedContent.trim();
        if ( (expression.indexOf("+[")==0) || (expression.indexOf("[")==0) || (expression.indexOf("-[")==0) ) {
            //符号正确
        } else {
            throw new LFException("表达式：" + expression + " 的开始格式不对,应该是“+[，[，-[”中的一种!");
        }

        if (expression.lastIndexOf("]") == expression.length()-1) {
            //符号正确
        } else {
            throw new LFException("表达式：" + expression + " 的结束格式不对，应该是以“]”结束!" );
        }

        //设置标志位
        if (expression.indexOf("-")==0) this.sign = -1;

        //2、提取明细科目的编号
        String subject = expression.substring(expression.indexOf("[")+1,expression.length()-1);

        //3、判断是否已经全部满足条件,
        StringTokenizer st = new StringTokenizer(subject, " ");
        int index = 0; //标志是第几个字段
        String tokenValue = null; //本字段的值
        String accountCode = ""; //科目编号

        // The words inside the brackets are split on spaces: the first must be a known account
        // code, and each later word picks a column. If several column words are given, the last
        // one decides sql.
        while (st.hasMoreElements()) {
            tokenValue = ( (String) st.nextElement()).trim(); //取得其值
            if (index==0) { //分离出主科目的编号
                accountCode = tokenValue;

                //验证是否是有效的科目
                int i=0;
                // Linear search over the account code list, ignoring case; the loop stopping with
                // i equal to the length means no match was found.
                for (i=0;i<AccountSubjects.getCodes().length;i++) {
                    if (AccountSubjects.getCodes()[i].equalsIgnoreCase(accountCode)) break;
                }
                if (i==AccountSubjects.getCodes().length) {
                    throw new LFException("表达式：" + expression + " 中的科目编号：" + accountCode + " 不正确！");
                }
            } else if (tokenValue.equalsIgnoreCase("ncye")) {
                // ncye adds up the month 01 balances of every account whose code starts with
                // accountCode (LIKE prefix), for record type 1; the sign is written into the SQL
                // as a multiplier.
                this.sql = "select "+ this.sign + "*sum(ye) from cw_kmmxz where jllx='1' and nd='?yyyy' and yf='01' and kmbh like '" + accountCode + "%'";
            } else if (tokenValue.equalsIgnoreCase("qcye")) {
                // qcye, jfje, dfje and qmye each read one column of the summary view for an exact
                // code match in the context year and month.
                this.sql = "select "+ this.sign + "*qcye from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + accountCode + "'";
            } else if (tokenValue.equalsIgnoreCase("jfje")) {
                this.sql = "select "+ this.sign + "*jfje from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + accountCode + "'";
            } else if (tokenValue.equalsIgnoreCase("dfje")) {
                this.sql = "select "+ this.sign + "*dfje from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + accountCode + "'";
            } else if (tokenValue.equalsIgnoreCase("qmye")) {
            	this.sql = "select "+ this.sign + "*qmye from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '" + accountCode + "'";
            } else {
                throw new LFException("表达式：" + expression + " 的参数不对，请使用（ncye,qcye,jfje,dfje,qmye）中的一种！");
            }
            index ++;
        }
        
        //只指定了科目编号
        if (index == 1) {
        	// Given only an account code, as in "-[2101]", the query sums record type 3 balances
        	// under that code prefix for the context month, here multiplied by -1.
        	this.sql = "select "+ this.sign + "*sum(ye) from cw_kmmxz where jllx='3' and nd='?yyyy' and yf='?mm' and kmbh like '" + accountCode + "%'";
        }
    }

    /**
     * 判断表达式是否正确
     * 测试语句：+{07-07}
     */
    public void parseCompoundFormula(String namedContent) throws LFException {
        // Same framing rules as account formulas, but with braces, for example "+{07-07}"; the
        // sign is taken from the character before the brace, so a "-" inside the braces is a range
        // separator and not a sign.
        expression = namedContent.trim();
        if ( (expression.indexOf("+{")==0) || (expression.indexOf("{")==0) || (expression.indexOf("-{")==0) ) {
            //符号正确
        } else {
            throw new LFException("表达式：" + expression + " 的开始格式不对,应该是“+{，{，-{”中的一种!");
        }

        if (expression.lastIndexOf("}") == expression.length()-1) {
            //符号正确
        } else {
            throw new LFException("表达式：" + expression + " 的结束格式不对，应该是以“}”结束!" );
        }


        //设置标志位
        if (expression.indexOf("-")==0) this.sign = -1;

        //2、提取项目编号
        String cItemCode = expression.substring(expression.indexOf("{")+1,expression.length()-1);

        //3、判断是否已经全部满足条件
        //3.1如果不是范围则找出本条目
        if (cItemCode.indexOf("-") < 0) {
            // A single code must exist in the context and must not itself be a compound item, so
            // item formulas cannot nest.
            if (this.context.findItemIndex(cItemCode) >= 0) {
                if (!this.context.isCompoundItem(cItemCode)) {
                    this.itemCodes = new String [1];
                    this.itemCodes[0] = cItemCode;
                    return;
                } else {
                    throw new LFException("表达式：" + expression + " 的是合计型的，不能嵌套使用,{}中的项目: " + cItemCode + " 不能引用，请引用该项目的原始计算公式。");
                }
            } else {
                //不符合条件
                throw new LFException("表达式：" + expression + " 的格式不对,{}中的项目: " + cItemCode + " 不是正确的项目编号");
            }
        }

        //3.2表达式为范围表示
        String cStartItemCode = cItemCode.substring(0,cItemCode.indexOf("-")); //起始项目
        // For "{07-09}" the start is "07" and the end is "09"; both must be existing item codes,
        // checked one after the other.
        String cEndItemCode = cItemCode.substring(cItemCode.indexOf("-")+1); //结束项目


        if (this.context.findItemIndex(cStartItemCode) >= 0) {
        } else {
            //不符合条件
            throw new LFException("表达式：" + expression + " 的格式不对,{}中的项目: " + cStartItemCode + " 不是正确的项目编号");
        }

        if (this.context.findItemIndex(cEndItemCode) >= 0) {
        } else {
            //不符合条件
            throw new LFException("表达式：" + expression + " 的格式不对,{}中的项目: " + cEndItemCode + " 不是正确的项目编号");
        }

        //4、找出合法的项目
        int selectCount = 0;
        // Sized for the worst case where every context item falls in the range; only the first
        // selectCount slots are filled.
        String [] realItemCodes = new String[this.context.itemCodes.length]; //实际有效的项目
        for (int i=0;i<this.context.itemCodes.length;i++) {
            // Range membership is a case-insensitive string comparison, not a position in the item
            // list. With codes 06, 07, 08, 09, 10 and range 07-09, the codes 07, 08 and 09 are
            // selected, and the whole parse fails if any of them is compound.
            if ((this.context.itemCodes[i].compareToIgnoreCase(cStartItemCode) >= 0) &&
                (this.context.itemCodes[i].compareToIgnoreCase(cEndItemCode) <= 0))
            {
                //满足条件
                if (this.context.isCompoundItem(this.context.itemCodes[i])) {
                    throw new LFException("表达式：" + expression + " 的范围指定的项目: " + this.context.itemCodes[i] + " 是合计型的，不能嵌套使用，请引用该项目的原始计算公式。");
                }

                realItemCodes[selectCount] = this.context.itemCodes[i];
                selectCount ++;
            }
        }

        //5、真正项目数确定后，不足空间的去掉
        this.itemCodes = new String [selectCount];
        // The array is cut down to the exact count, so evaluate can loop over itemCodes.length.
        for (int i=0;i<selectCount;i++) {
            this.itemCodes[i] = realItemCodes[i];
        }
    }

    /**
     * 计算所有表达式的值
     */
    public String evaluate() {
        //1、区分是项目表达式还是账面值表达式
        if (this.isCompound) {
            //2、是项目引用
            double doubleResult = 0d;
            // Sums the current value of each referenced item from context.itemValues, applying the
            // sign to each term; with sign -1 and values 100 and 50 the result string is "-150.0".
            for (int i = 0; i < this.itemCodes.length; i++) {
                doubleResult += context.itemValues.get(this.itemCodes[i]).doubleValue() *
                    this.sign;
            }
            return String.valueOf(doubleResult);
        } else {
            //是账面值，需要根据日期和值定义SQL生成实际的SQL
            this.sql = StringUtil.replace(this.sql, "?yyyy", quoteSqlLiteral(this.context.year));
            // Year, month and day from the context have single quotes doubled before substitution;
            // the templates put ?yyyy and ?mm inside quoted literals.
            this.sql = StringUtil.replace(this.sql, "?mm", quoteSqlLiteral(this.context.month));
            this.sql = StringUtil.replace(this.sql, "?dd", quoteSqlLiteral(this.context.day));

            //从数据库中取出数据
            String [] result = DbQuery.query(sql);
            // No rows, or an empty first cell, count as zero; otherwise the first returned value
            // is passed through as text.
            if ((result == null) || (result.length <= 0) || (StringUtil.isEmpty(result[0]))) {
                return "0";
            } else {
                return result[0];
            }
        }
    }

    //转义SQL字符串常量中的单引号
    private static String quoteSqlLiteral(String value) {
        // Null passes through unchanged; otherwise each ' becomes '', so "a'b" becomes "a''b".
        if (value == null) return null;
        return value.replace("'", "''");
    }
}
