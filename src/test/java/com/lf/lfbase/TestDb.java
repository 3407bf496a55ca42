package com.lf.lfbase;

/**
 * 测试用数据库: 每个测试类一个新的 SQL Server 替身 (H2) 内存库, 装入 lfbase-schema.sql.
 */
public final class TestDb {

    /**
     * Only sets system properties; each caller passes its own name so classes never share a
     * database.
     */
    public static void open(String name) {
        System.setProperty("jdbc.driver", "stubs.mssql.MsSqlDriver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so seeded rows
        // persist.
        System.setProperty("jdbc.url", "jdbc:lfmssql:mem:" + name + ";DB_CLOSE_DELAY=-1;init_tsql=classpath:lfbase-schema.sql");
        System.setProperty("jdbc.user", "sa");
        System.setProperty("jdbc.password", "");
    }
}
