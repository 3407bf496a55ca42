package stubs.mssql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for SQL Server's batch parser (not part of the product): splits a T-SQL batch into the statements
 * that follow one another in it (at a statement keyword outside quotes, brackets and parentheses, at ';' and
 * at 'go' lines) and rewrites the T-SQL forms H2 does not take.
 */
final class TSql {

    private static final Set<String> STARTS = new HashSet<String>(Arrays.asList("insert", "update", "delete",
            "create", "drop", "alter", "truncate", "backup", "exec", "execute", "declare", "select"));

    private static final Set<String> SET_OPS = new HashSet<String>(Arrays.asList("union", "all", "except", "intersect"));

    static List<String> split(String batch) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        String first = null, prev = null;
        int depth = 0, n = batch.length();
        for (int i = 0; i < n;) {
            char c = batch.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"' || c == '[') {
                char close = c == '[' ? ']' : c;
                while (end < n && !(batch.charAt(end) == close && !(end + 1 < n && batch.charAt(end + 1) == close && close != ']')))
                    end += batch.charAt(end) == close ? 2 : 1;
                end = Math.min(end + 1, n);
            } else if (c == '-' && i + 1 < n && batch.charAt(i + 1) == '-') {
                while (end < n && batch.charAt(end) != '\n')
                    end++;
                cur.append(' ');
                i = end;
                continue;
            } else if (c == '/' && i + 1 < n && batch.charAt(i + 1) == '*') {
                int close = batch.indexOf("*/", i + 2);
                cur.append(' ');
                i = close < 0 ? n : close + 2;
                continue;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ';' && depth == 0) {
                add(out, cur);
                first = prev = null;
                i = end;
                continue;
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
                while (end < n && (Character.isLetterOrDigit(batch.charAt(end)) || "_@#$".indexOf(batch.charAt(end)) >= 0))
                    end++;
                String word = batch.substring(i, end).toLowerCase();
                boolean boundary = i == 0 || batch.charAt(i - 1) != '.';
                if (depth == 0 && boundary) {
                    // SQL Server itself rejects go, since only its client tools end a batch at a
                    // go line. This stub ends a statement at such a line, as at ';'.
                    if (word.equals("go") && lineAlone(batch, i, end)) {
                        add(out, cur);
                        first = prev = null;
                        i = end;
                        continue;
                    }
                    if (first != null && STARTS.contains(word) && startsNew(first, prev, word)) {
                        add(out, cur);
                        first = null;
                    }
                    if (first == null)
                        first = word;
                    prev = word;
                }
            }
            cur.append(batch, i, end);
            i = end;
        }
        add(out, cur);
        return out;
    }

    private static boolean startsNew(String first, String prev, String word) {
        if (first.equals("declare") || first.equals("if") || "on".equals(prev) || first.equals("alter") && word.equals("drop"))
            return false;
        if (word.equals("select"))
            return !(first.equals("insert") || first.equals("create") || SET_OPS.contains(prev));
        return true;
    }

    private static boolean lineAlone(String s, int from, int to) {
        int a = s.lastIndexOf('\n', from - 1) + 1;
        int b = s.indexOf('\n', to);
        return s.substring(a, b < 0 ? s.length() : b).trim().equalsIgnoreCase("go");
    }

    private static void add(List<String> out, StringBuilder cur) {
        String sql = cur.toString().trim();
        if (sql.length() > 0)
            out.add(rewrite(sql));
        cur.setLength(0);
    }

    /** T-SQL forms that H2 writes otherwise */
    static String rewrite(String sql) {
        sql = sql.replaceFirst("(?is)^insert\\s+(?!into\\b)", "insert into ");
        sql = joinFrom(sql).replaceFirst("(?is)^(create\\s+table\\b.*),\\s*\\)$", "$1)"); // the column list may end with a comma
        sql = sql.replaceFirst("(?is)^backup\\s+database\\s+\\S+\\s+to\\s+disk\\s*=\\s*('[^']*')", "script to $1");
        if (sql.toLowerCase().matches("(?s).*\\bsys(objects|columns)\\b.*")) // catalogue names compare as SQL Server does: case and trailing spaces ignored
            sql = sql.replaceAll("(?i)(?<![\\w.])((?:\\w+\\.)?name)\\s*=\\s*('[^']*')", "upper(rtrim($1))=upper(rtrim($2))");
        sql = sql.replaceAll("(?i)\\bdatepart\\s*\\(\\s*(\\w+)\\s*,", "datepart('$1',");
        return sql.replaceAll("(?i)\\bconvert\\s*\\(\\s*n?(?:var)?char\\s*\\(\\s*(\\d+)\\s*\\)\\s*,\\s*([^,()]*(?:\\(\\))?)\\s*,\\s*(\\d+)\\s*\\)",
                "lf_convert($2, $3, $1)");
    }

    private static final Pattern TARGET = Pattern.compile("(?is)^(?:update\\s+(\\S+)\\s+set|delete\\s+(?:from\\s+)?(\\S+))\\s");

    /**
     * UPDATE t SET ... FROM others WHERE c and DELETE [FROM] t FROM others WHERE c change the rows of t for which the
     * other tables hold a row that meets c: as H2 writes it, WHERE EXISTS (SELECT 1 FROM others WHERE c) on t.
     */
    private static String joinFrom(String sql) {
        Matcher m = TARGET.matcher(sql);
        int from = m.find() ? keyword(sql, "from", m.end()) : -1;
        if (from < 0)
            return sql;
        int where = keyword(sql, "where", from);
        String head = m.group(1) != null ? sql.substring(0, from) : "delete from " + m.group(2) + " ";
        String tables = sql.substring(from + 4, where < 0 ? sql.length() : where);
        return head + "where exists (select 1 from " + tables + (where < 0 ? "" : sql.substring(where)) + ")";
    }

    /** where the word stands outside quotes, brackets and parentheses, from the index on; -1 when it doesn't */
    private static int keyword(String sql, String word, int from) {
        int depth = 0;
        for (int i = from; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '[') {
                int close = sql.indexOf(c == '[' ? ']' : c, i + 1);
                i = close < 0 ? sql.length() : close;
            } else if (c == '(' || c == ')') {
                depth += c == '(' ? 1 : -1;
            } else if (depth == 0 && sql.regionMatches(true, i, word, 0, word.length()) && !wordChar(sql, i - 1)
                    && !wordChar(sql, i + word.length())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean wordChar(String s, int i) {
        return i >= 0 && i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.');
    }
}
