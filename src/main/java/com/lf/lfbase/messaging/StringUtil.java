/*
 * Static helpers for null-safe strings, escaping for SQL, JavaScript and HTML, splitting and
 * joining, number parsing, attribute and query-string parsing, time-ordered ids and date text.
 * Most methods treat null as empty instead of throwing. newId keeps the only shared state, the
 * last millisecond and a per-millisecond counter. It is synchronized so calls never interleave
 * while updating that state.
 */
package com.lf.lfbase.messaging;

import com.lf.lfbase.db.DbQuery;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 字符串, 日期和编号工具.
 */
public final class StringUtil {
    /**
     * Millisecond of the last newId call; newId compares the clock with it to decide whether to
     * bump idSequence.
     */
    private static long lastIdTime = 0;
    private static int idSequence = 0;

    /** null 或空串 */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** null 转为 "" */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    /** SQL 字符串常量转义: ' 变为 '' (null 为 "") */
    public static String escapeSql(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    /** 单引号 JavaScript 字符串转义 */
    public static String jsEscape(String s) {
        if (s == null)
            return "";
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    /** HTML 属性值转义 */
    public static String escapeValue(String s) {
        if (s == null)
            return "";
        // & is replaced first; doing it later would turn &lt; into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** 按字面分隔符拆分 (不是正则), 去掉末尾的空串; null 或 "" 返回空数组 */
    public static String[] split(String s, String sep) {
        ArrayList<String> parts = new ArrayList<String>();
        if (isEmpty(s))
            return new String[0];
        int start = 0, pos;
        // With sep \r\n, a\r\n\r\nb\r\n splits to a, "", b, "" and the trailing "" is dropped,
        // giving three parts; leading and inner empty parts stay.
        while ((pos = s.indexOf(sep, start)) >= 0) {
            parts.add(s.substring(start, pos));
            start = pos + sep.length();
        }
        parts.add(s.substring(start));
        while (!parts.isEmpty() && parts.get(parts.size() - 1).length() == 0)
            parts.remove(parts.size() - 1);
        return parts.toArray(new String[0]);
    }

    /** 用 sep 连接, null 返回 "" */
    public static String join(String[] a, String sep) {
        if (a == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0)
                sb.append(sep);
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /** 数组中第一个等于 value (不分大小写) 的位置, 没有返回 -1 */
    public static int indexOf(String value, String[] arr) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            // Null entries are skipped, and a null value matches nothing.
            if (arr[i] != null && arr[i].equalsIgnoreCase(value))
                return i;
        }
        return -1;
    }

    /** 宽松的整数转换, 不能转换时返回 0 */
    public static int toInt(String s) {
        if (isEmpty(s))
            return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            try {
                // A decimal like 12.9 falls back to double parsing and truncates to 12; a value
                // beyond the int range clamps, so 3e10 gives Integer.MAX_VALUE.
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public static String formatNumber(int n) {
        return String.valueOf(n);
    }

    /** 小数文本规整: "2.00000000" 为 "2", "0E-8" 为 "0", 空为 "0" */
    public static String normalizeDecimal(String s) {
        if (isEmpty(s) || s.trim().length() == 0)
            return "0";
        try {
            java.math.BigDecimal d = new java.math.BigDecimal(s.trim());
            // Zero of any scale returns 0 directly; otherwise 2.50 gives 2.5 and 1E+2 prints as
            // 100.
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** 按字面替换所有出现 (to 为 null 时按 "") */
    public static String replace(String text, String from, String to) {
        // An empty or null from returns text as is, since replacing "" would insert to between
        // every character.
        if (text == null || isEmpty(from))
            return text;
        return text.replace(from, to == null ? "" : to);
    }

    /** 按空白 (含全角空格) 拆分查询关键字 */
    public static String[] splitKeywords(String s) {
        // The ideographic space U+3000 is turned into an ASCII space first, so both kinds separate
        // keywords; all-blank input gives an empty array.
        if (s == null || s.replace('\u3000', ' ').trim().length() == 0)
            return new String[0];
        return s.replace('\u3000', ' ').trim().split("\\s+");
    }

    /** 截取前 n 个字符 */
    public static String truncate(String s, int n) {
        if (s == null)
            return "";
        return s.length() > n ? s.substring(0, n) : s;
    }

    /** 树形缩进: n 级 */
    public static String indent(int n) {
        // Each level becomes two non-breaking spaces, so indent(3) gives six &nbsp;.
        return fill('\u3000', n).replace("\u3000", "&nbsp;&nbsp;");
    }

    /** n 个字符 c */
    public static String fill(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(c);
        return sb.toString();
    }

    /** "a,b" 转为 "'a','b'" */
    public static String toSqlList(String csv) {
        String[] items = split(csv, ",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // Blank items are skipped, and each item is trimmed and quote-escaped: " a, ,b'c"
            // gives 'a','b''c'.
            if (items[i].trim().length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append(",");
            sb.append("'").append(escapeSql(items[i].trim())).append("'");
        }
        return sb.toString();
    }

    /** 路径规整: \ 变为 / */
    public static String encodePath(String path) {
        return path == null ? "" : path.replace('\\', '/');
    }

    /** 取属性串 (name=value, 值可带引号, 以空白 ; & 分隔) 中的一个属性值, 没有返回 "" */
    public static String getAttrValue(String attributes, String name) {
        if (isEmpty(attributes) || isEmpty(name))
            return "";
        // The lookbehind stops name from matching inside a longer word; the value is
        // double-quoted, single-quoted, or bare up to whitespace, ; or &.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<!\\w)" + java.util.regex.Pattern.quote(name)
                + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s;&]*))").matcher(attributes);
        if (!m.find())
            return "";
        // Whichever alternative matched supplies the value; for x=1 y="a b" and name y the result
        // is a b.
        return m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
    }

    /** 解析 k=v&k2=v2 (值 URL 解码, UTF-8) */
    public static HashMap<String, String> parseDataMap(String data) {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] pairs = split(data, "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // Pairs without = or with an empty key are skipped; a repeated key keeps its last
            // value.
            if (eq <= 0)
                continue;
            try {
                map.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A value that is not valid URL encoding, such as a lone %, is kept raw.
                map.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
            }
        }
        return map;
    }

    /** 新的唯一编号: 以年份开头, 按时间排序 */
    public static synchronized String newId() {
        long t = System.currentTimeMillis();
        // Calls in the same millisecond share the timestamp and take the next sequence number.
        if (t == lastIdTime) {
            idSequence++;
        } else {
            lastIdTime = t;
            idSequence = 0;
        }
        // The result is the 17-digit timestamp plus the sequence padded to four digits; the third
        // id in one millisecond ends in 0002.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(t)) + String.format("%04d", idSequence);
    }

    /** 当前日期 yyyy-MM-dd */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** 当前时间 yyyy-MM-dd HH:mm:ss */
    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String currentYear() {
        return new SimpleDateFormat("yyyy").format(new Date());
    }

    /** 当前日期的 {yyyy, MM, dd}, 月份从 1 开始 */
    public static String[] getDateParts() {
        return today().split("-");
    }

    /** 数据库服务器日期 yyyy-MM-dd */
    public static String getServerDate() {
        // Asks the database for its own date: SQL Server style 120 is yyyy-mm-dd hh:mi:ss, and
        // varchar(10) keeps the date part.
        return DbQuery.query("select convert(varchar(10),getdate(),120)")[0];
    }

    /** 备份子目录名 yyyyMMddHHmmss */
    public static String getBackupFolderName() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
