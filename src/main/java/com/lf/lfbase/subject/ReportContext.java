package com.lf.lfbase.subject;

import java.util.HashMap;
import java.util.Map;

/**
 * 报表计算环境: 报表的项目、已算出的项目值和报表期间, 供 FormulaExpression 解析和计算公式.
 */
public class ReportContext {
    public String[] itemCodes = new String[0]; //报表项目编号, 按顺序
    public String[] itemFormulas = new String[0]; //与 itemCodes 对应的计算公式
    public Map<String, Double> itemValues = new HashMap<String, Double>(); //项目编号 -> 已算出的值
    public String year; //年度, 如 2024
    public String month; //月份, 两位, 如 01
    public String day;

    /** 项目在 itemCodes 中的位置, 没有时返回 -1 */
    public int findItemIndex(String code) {
        for (int i = 0; i < itemCodes.length; i++) {
            // Exact, case-sensitive match. Entries of itemCodes must not be null.
            if (itemCodes[i].equals(code)) return i;
        }
        return -1;
    }

    /** 项目是否为合计型 (公式引用其它项目 {...}) */
    public boolean isCompoundItem(String code) {
        int i = findItemIndex(code);
        // itemFormulas must be at least as long as itemCodes. Both braces must be present, as in
        // "{A1}+{A2}".
        return i >= 0 && itemFormulas[i].indexOf("{") >= 0 && itemFormulas[i].indexOf("}") > 0;
    }
}
