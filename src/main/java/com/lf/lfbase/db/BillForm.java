package com.lf.lfbase.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 单据处理: 调用数据库中的存储过程
 */
public final class BillForm {

    /** 执行过程调用 ({call 过程名 参数,...}) */
    public static void execute(String sql) {
        // Opens a new connection per call, and the call runs with the connection's default
        // auto-commit.
        try (Connection conn = DbQuery.getConnection(); CallableStatement cs = conn.prepareCall(sql)) {
            cs.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** 已开始 (prepare) 的处理: 名称 -> 待执行的设置脚本 */
    private static java.util.HashMap<String, String> pending = new java.util.HashMap<String, String>();

    /** 开始一个名为 name 的处理 */
    public static synchronized void prepare(String name) {
        // Preparing again under the same name discards any script already collected for it.
        pending.put(name, "");
    }

    /**
     * 生成设置脚本: 先删除后插入, 可以重复执行; 已开始的同名处理记下此脚本, 在 finish 时执行.
     * @return 生成的脚本 (每行一个语句)
     */
    public static synchronized String create(String name, String title, String deleteSql, String sql) {
        // The two parts are joined without a separator, so deleteSql must end with the "\r\n" that
        // submit splits on.
        String script = deleteSql + sql;
        if (pending.containsKey(name))
            pending.put(name, pending.get(name) + script);
        return script;
    }

    /** 执行脚本: 每行一个语句, 在一个事务中; 然后刷新缓存 (脚本改了模块, 菜单等设置) */
    public static void submit(String script) {
        DbExecutor.executeBatch(com.lf.lfbase.messaging.StringUtil.split(script, "\r\n"));
        com.lf.lfbase.common.TableCacheRefresher.clearAllCaches();
    }

    /** 执行处理 name 记下的脚本, 结束此处理 */
    public static void finish(String name) {
        String script;
        synchronized (BillForm.class) {
            script = pending.remove(name);
        }
        // Runs outside the lock. If name was never prepared, script is null and split yields no
        // statements, but the caches are still cleared.
        submit(script);
    }
}
