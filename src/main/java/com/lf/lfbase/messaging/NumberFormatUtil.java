/*
 * Rounds numeric text half-up to a fixed number of decimal places, passing blank and non-numeric
 * text through.
 */
package com.lf.lfbase.messaging;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字格式化.
 */
public final class NumberFormatUtil {

    /** 按 decimals 位小数四舍五入显示; 空值返回 "", 非数字原样返回 */
    public static String formatNumber(String value, int decimals) {
        if (value == null || value.trim().length() == 0)
            return "";
        try {
            // For example 2.345 with 2 gives 2.35; negative decimals act as 0.
            return new BigDecimal(value.trim()).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** 整数显示 */
    public static String formatNumber(String value) {
        return formatNumber(value, 0);
    }
}
