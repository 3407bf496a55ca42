/*
 * Tests LogService.save in manual and automatic mode and a direct run of LogBackupTask. Before
 * each test both log tables are emptied and l1, l2 and l3 are reinserted, so every test starts
 * from the same three rows. Tests that schedule the task cancel and null LogBackupTask.timer in
 * finally so that no timer outlives them.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.common.LogBackupTask;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogServiceTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("LogServiceTest");
    }

    /** 日志 l1 (1月5日), l2 (1月31日), l3 (2月1日) */
    @Before
    public void logRows() {
        DbExecutor.execute("delete from xt_log delete from xt_log_history");
        DbExecutor.execute("insert xt_log (id,uid,opt,datetime,content) values ('l1','u','1','2024-01-05 10:00:00','a')\r\n"
                + "insert xt_log (id,uid,opt,datetime,content) values ('l2','u','1','2024-01-31 23:59:59','b')\r\n"
                + "insert xt_log (id,uid,opt,datetime,content) values ('l3','u','1','2024-02-01 00:00:00','c')");
    }

    @Test
    public void manualSaveMovesTheDateRangeToHistoryAndLogsIt() {
        // The range runs to the end of its last day: l2, at that day's final second, moves to
        // history, while l3, at the next midnight, stays.
        LogService.save(TestRequest.of("backuptype", "manu", "ksrq", "2024-01-01", "jsrq", "2024-01-31"));
        assertArrayEquals(new String[] { "l1", "a", "l2", "b" }, DbQuery.query("select id,content from xt_log_history order by id"));
        assertArrayEquals(new String[] { "l3" }, DbQuery.query("select id from xt_log where id like 'l%'"));
        // save also writes its own log row (uid admin, opt 5), found here by excluding the l ids.
        assertArrayEquals(new String[] { "admin", "5", "localhost", "系统日志：执行日志清空--〉已成功转移至历史日志列表中。" },
                DbQuery.query("select uid,opt,ip,content from xt_log where id not like 'l%'"));
        // read gives id, type and hour; the hour comes back as "02" although this request sends no
        // time.
        assertArrayEquals(new String[] { "001", "manu", "02" }, LogService.read());
    }

    @Test
    public void autoSaveSchedulesTheDailyTaskAndLogsIt() {
        // 24 点即次日零点: 任务不会在测试中执行
        LogService.save(TestRequest.of("backuptype", "auto", "time", "24"));
        try {
            assertEquals("auto", LogBackupTask.backupType);
            assertArrayEquals(new String[] { "001", "auto", "24" }, LogService.read());
            // The log text names the start hour as 24:00, and the LIKE wildcard absorbs the date
            // before it.
            assertEquals(1, DbQuery.query("select id from xt_log where content like '系统日志：启动自动清空日志服务--〉从 %24:00 开始每24小时执行一次。'").length);
        } finally {
            LogBackupTask.timer.cancel();
            LogBackupTask.timer = null;
        }
    }

    /** 设定的整点今天已过: 任务明天才执行, 保存时不清空日志 */
    @Test
    public void autoSaveAfterTheHourHasPassedWaitsForTheNextDay() throws Exception {
        LogService.save(TestRequest.of("backuptype", "auto", "time", "00"));
        try {
            // The pause would let a wrongly immediate run move rows before the emptiness check.
            Thread.sleep(1000);
            assertEquals(0, DbQuery.query("select id from xt_log_history").length);
        } finally {
            LogBackupTask.timer.cancel();
            LogBackupTask.timer = null;
        }
    }

    @Test
    public void dailyTaskMovesTheLogToHistory() {
        new LogBackupTask().run();
        // run() moves all three rows, whatever their dates, and leaves its own message as the only
        // xt_log row.
        assertEquals(3, DbQuery.query("select id from xt_log_history").length);
        assertArrayEquals(new String[] { "系统日志：自动清空日志--〉已成功转移至历史日志列表中。" }, DbQuery.query("select content from xt_log"));
    }
}
