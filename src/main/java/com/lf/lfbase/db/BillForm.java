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
        try (Connection conn = DbQuery.getConnection(); CallableStatement cs = conn.prepareCall(sql)) {
            cs.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
