/*
 * Runs update statements, each call on its own connection from DbQuery.getConnection that is
 * closed afterwards, and rethrows any SQLException as a RuntimeException with the same message.
 */
package com.lf.lfbase.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 执行更新语句.
 */
public final class DbExecutor {

    /** 整个字符串作为一个批 (T-SQL batch) 执行, 自动提交 */
    public static void execute(String sql) {
        try (Connection conn = DbQuery.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** 执行一个带参数 (?) 的语句, 返回影响的行数 */
    public static int execute(String sql, String... params) {
        try (Connection conn = DbQuery.getConnection(); PreparedStatement ps = DbQuery.prepare(conn, sql, params)) {
            // Parameters bind as strings in order; the result is the affected row count.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** 按顺序执行各语句 (空的跳过), 在一个事务中 */
    public static void executeBatch(String[] sqls) {
        try (Connection conn = DbQuery.getConnection(); Statement stmt = conn.createStatement()) {
            // Disabling auto-commit makes the whole array one transaction.
            conn.setAutoCommit(false);
            try {
                for (int i = 0; i < sqls.length; i++) {
                    // Null and blank entries are skipped rather than sent.
                    if (sqls[i] != null && sqls[i].trim().length() > 0)
                        stmt.execute(sqls[i]);
                }
                conn.commit();
            } catch (SQLException e) {
                // A failing statement undoes all earlier ones before the error is rethrown and
                // wrapped below.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
