/*
 * Java bodies for SQL Server functions that catalogue.sql binds as H2 aliases. They either look
 * tables up in H2's information_schema or compute from the value passed in.
 */
package stubs.mssql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * STAND-IN for SQL Server's built-in functions that H2 lacks (not part of the product); registered as H2
 * aliases by catalogue.sql.
 */
public final class Functions {

    /** object_id(N'[dbo].[name]'): the table's name, or NULL when there is no such table or view */
    public static String objectId(Connection conn, String name) throws SQLException {
        if (name == null)
            return null;
        String n = name.replace("[", "").replace("]", "").trim().toLowerCase();
        n = n.substring(n.lastIndexOf('.') + 1);
        // Unlike SQL Server, whose OBJECT_ID gives an integer id, this gives the bare lower-case
        // table name, and objectProperty takes that name as its id.
        try (PreparedStatement ps = conn.prepareStatement(
                "select table_name from information_schema.tables where table_schema='dbo' and table_name=?")) {
            ps.setString(1, n);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** OBJECTPROPERTY(id, N'IsUserTable' | N'IsView'): 1 or 0 */
    public static Integer objectProperty(Connection conn, String id, String property) throws SQLException {
        if (id == null)
            return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "select table_type from information_schema.tables where table_schema='dbo' and table_name=?")) {
            ps.setString(1, id.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                boolean view = "VIEW".equals(rs.getString(1));
                return "IsView".equalsIgnoreCase(property) == view ? 1 : 0;
            }
        }
    }

    /** DATALENGTH: bytes of a varchar value (Chinese code page) */
    public static Integer dataLength(String value) throws Exception {
        return value == null ? null : value.getBytes("GBK").length;
    }

    /** DATEPART(part, date) */
    public static Integer datePart(String part, Timestamp date) {
        if (date == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String p = part.toLowerCase();
        if (p.equals("yy") || p.equals("yyyy") || p.equals("year"))
            return c.get(Calendar.YEAR);
        if (p.equals("qq") || p.equals("q") || p.equals("quarter"))
            return c.get(Calendar.MONTH) / 3 + 1;
        if (p.equals("mm") || p.equals("m") || p.equals("month"))
            return c.get(Calendar.MONTH) + 1;
        if (p.equals("dd") || p.equals("d") || p.equals("day"))
            return c.get(Calendar.DAY_OF_MONTH);
        if (p.equals("dw") || p.equals("weekday"))
            return c.get(Calendar.DAY_OF_WEEK);
        if (p.equals("wk") || p.equals("ww") || p.equals("week"))
            return c.get(Calendar.WEEK_OF_YEAR);
        if (p.equals("hh") || p.equals("hour"))
            return c.get(Calendar.HOUR_OF_DAY);
        if (p.equals("mi") || p.equals("n") || p.equals("minute"))
            return c.get(Calendar.MINUTE);
        if (p.equals("ss") || p.equals("s") || p.equals("second"))
            return c.get(Calendar.SECOND);
        throw new IllegalArgumentException("datepart " + part);
    }

    /** CONVERT(varchar(len), value, style); H2 hands dates and times over as text: yyyy-MM-dd[ HH:mm:ss[.f]] */
    public static String convert(String value, int style, int len) throws java.text.ParseException {
        if (value == null)
            return null;
        String s = value;
        if (value.matches("\\d{4}-\\d\\d-\\d\\d( \\d\\d:\\d\\d:\\d\\d.*)?")) {
            // The parse stops at the seconds, so style 121 prints .000 where SQL Server keeps the
            // milliseconds.
            java.util.Date date = new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
            String pattern = style == 23 ? "yyyy-MM-dd" : style == 112 ? "yyyyMMdd" : style == 108 || style == 8 ? "HH:mm:ss"
                    : style == 121 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
            s = new SimpleDateFormat(pattern).format(date);
        }
        return s.length() > len ? s.substring(0, len) : s;
    }
}
