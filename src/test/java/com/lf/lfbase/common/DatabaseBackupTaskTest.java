/*
 * Runs DatabaseBackupTask against a test database and a temporary web root, going through the same
 * request handler a page would call. One test makes a manual backup and checks the database dump,
 * the copied upload and emadmin folders, the restore script, the saved config and the log line.
 * The other two switch the saved type to auto and check what is scheduled. The tests share the
 * temporary folder, the saved backup config and the xt_log table, and each test writes to its own
 * subfolder.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.db.DbQuery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseBackupTaskTest {

    /**
     * Temporary root for the whole class, holding the web root and the backup targets manu, auto
     * and past.
     */
    private static File dir;

    /** 网站目录 webroot: upload/a.txt, emadmin/b.txt */
    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open("DatabaseBackupTaskTest");
        dir = Files.createTempDirectory("backup").toFile();
        FileUtils.write(new File(dir, "webroot/upload/a.txt"), "a", StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "webroot/emadmin/b.txt"), "b", StandardCharsets.UTF_8);
        // Points the program at the temporary web root, written with a trailing '/' as a folder
        // prefix.
        AppConfig.webRoot = new File(dir, "webroot").getPath() + "/";
    }

    @Test
    public void manualBackupWritesDatabaseFilesAndRestoreScriptAndLogsIt() throws Exception {
        String path = new File(dir, "manu").getPath();
        DatabaseBackupTask.handleBackupRequest(TestRequest.of("path", path, "backuptype", "manu"));
        // The backup makes one subfolder under path, and the test does not fix its name, so it
        // takes the single entry found.
        File[] folders = new File(path).listFiles();
        assertEquals(1, folders.length);
        File folder = folders[0];
        // The dump only has to contain a CREATE statement; the rest depends on the test database.
        assertTrue(FileUtils.readFileToString(new File(folder, "jdl_db.bak"), StandardCharsets.UTF_8).contains("CREATE"));
        assertEquals("a", FileUtils.readFileToString(new File(folder, "upload/a.txt"), StandardCharsets.UTF_8));
        assertEquals("b", FileUtils.readFileToString(new File(folder, "emadmin/b.txt"), StandardCharsets.UTF_8));
        assertTrue(FileUtils.readFileToString(new File(folder, "恢复数据.bat"), StandardCharsets.UTF_8)
                .contains("RESTORE DATABASE lfbase FROM DISK ='%restorepath%/jdl_db.bak'"));
        // After a manual request the saved config is id 001, the path, type manu and 02 in its
        // last field.
        assertArrayEquals(new String[] { "001", path, "manu", "02" }, DatabaseBackupTask.loadBackupConfig());
        assertArrayEquals(new String[] { "admin", "系统日志：执行数据备份--〉已成功备份在 " + folder.getAbsolutePath() + " 目录下。" },
                DbQuery.query("select uid,content from xt_log where content like '%执行数据备份%'"));
    }

    /** 启动时为手动备份, 之后改为自动备份: 开始每天的备份 */
    @Test
    public void switchingToAutoAfterStartingInManualSchedulesTheDailyBackup() {
        // Started while the saved type is still manual, so the auto request below has to start the
        // daily schedule itself.
        DatabaseBackupTask.scheduleAutoBackup();
        // 24 点即次日零点: 备份不会在测试中执行
        DatabaseBackupTask.handleBackupRequest(TestRequest.of("path", new File(dir, "auto").getPath(), "backuptype", "auto", "time", "24"));
        assertEquals("auto", DatabaseBackupTask.loadBackupConfig()[2]);
        // The like pattern lets any text come before the start time 24:00 and requires the 24-hour
        // period.
        assertEquals(1, DbQuery.query("select id from xt_log where content like '系统日志：启动自动备份服务--〉从 %24:00 开始每24小时执行一次。'").length);
    }

    /** 备份时间今天已过: 明天才开始, 保存时不备份 */
    @Test
    public void switchingToAutoAfterTheHourHasPassedWaitsForTheNextDay() throws Exception {
        File path = new File(dir, "past");
        DatabaseBackupTask.handleBackupRequest(TestRequest.of("path", path.getPath(), "backuptype", "auto", "time", "00"));
        // The request must create the folder, since listFiles on a missing folder gives null; the
        // one-second wait leaves time for any backup started on save to appear.
        Thread.sleep(1000);
        assertEquals(0, path.listFiles().length);
    }
}
