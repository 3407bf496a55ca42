/*
 * Opens a connection per call from configuration and returns query results flattened row by row
 * into one String array, with SQL NULL read as "". All public queries go through read. read counts
 * every row but keeps only a window of them, and can prefix each kept row with its 1-based number.
 * queryPage uses this for paging.
 */
package com.lf.lfbase.db;

import com.lf.lfbase.common.ConfigReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 数据库查询: 结果按行展开为一维数组, SQL NULL 返回 "", 没有记录时返回空数组.
 */
public final class DbQuery {

    /** 按配置 (jdbc.driver, jdbc.url, jdbc.user, jdbc.password) 打开连接 */
    public static Connection getConnection() throws SQLException {
        try {
            // The driver class is loaded on every connection; a missing one surfaces as an
            // SQLException.
            Class.forName(ConfigReader.getValue("jdbc.driver"));
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found: " + e.getMessage(), e);
        }
        return DriverManager.getConnection(ConfigReader.getValue("jdbc.url"),
                ConfigReader.getValue("jdbc.user"), ConfigReader.getValue("jdbc.password"));
    }

    /** 所有记录的所有列, 按行展开 */
    public static String[] query(String sql) {
        ArrayList<String> result = new ArrayList<String>();
        read(sql, null, result, 0, Integer.MAX_VALUE, false);
        return result.toArray(new String[0]);
    }

    /** 带参数 (?) 的查询, 所有记录的所有列, 按行展开 */
    public static String[] query(String sql, String... params) {
        ArrayList<String> result = new ArrayList<String>();
        read(sql, params, result, 0, Integer.MAX_VALUE, false);
        return result.toArray(new String[0]);
    }

    /** 所有记录, 每行前加行号 */
    public static String[] queryRows(String sql) {
        ArrayList<String> result = new ArrayList<String>();
        read(sql, null, result, 0, Integer.MAX_VALUE, true);
        return result.toArray(new String[0]);
    }

    /** 分页查询 (页号从 1 开始, 可带参数 ?): [0][0] 为总记录数, [1] 为该页记录, 每行前加行号 */
    public static String[][] queryPage(String sql, int page, int pageSize, String... params) {
        ArrayList<String> result = new ArrayList<String>();
        // Page 3 with pageSize 10 gives from 20, keeping rows 21 to 30; page 0 or below counts as
        // page 1.
        int from = (Math.max(page, 1) - 1) * pageSize;
        // No parameters means a plain Statement instead of a PreparedStatement.
        int total = read(sql, params.length == 0 ? null : params, result, from, from + pageSize, true);
        return new String[][] { { String.valueOf(total) }, result.toArray(new String[0]) };
    }

    /**
     * Binds every value as a string to the ? at the same position; the caller closes the
     * statement.
     */
    static PreparedStatement prepare(Connection conn, String sql, String[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            ps.setString(i + 1, params[i]);
        return ps;
    }

    /** 读取 [from, to) 行到 result, 返回总行数 */
    private static int read(String sql, String[] params, ArrayList<String> result, int from, int to, boolean rowNumber) {
        try (Connection conn = getConnection();
             Statement stmt = params == null ? conn.createStatement() : prepare(conn, sql, params);
             ResultSet rs = params == null ? stmt.executeQuery(sql) : ((PreparedStatement) stmt).executeQuery()) {
            // Each kept row adds cols entries, plus one for the number, which callers use to step
            // through the flat array.
            int cols = rs.getMetaData().getColumnCount();
            int row = 0;
            while (rs.next()) {
                if (row >= from && row < to) {
                    if (rowNumber)
                        result.add(String.valueOf(row + 1));
                    for (int i = 1; i <= cols; i++) {
                        String value = rs.getString(i);
                        result.add(value == null ? "" : value);
                    }
                }
                // Rows outside the window are still counted, so the return value is the full
                // total.
                row++;
            }
            return row;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
