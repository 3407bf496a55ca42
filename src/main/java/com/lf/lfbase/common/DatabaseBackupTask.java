/*
 * Backs up the application's database and web folders, either on demand or on a daily timer, and
 * records each outcome as a system log row. Settings live in the xt_backup row with id '001'.
 * handleBackupRequest writes the submitted path, type and hour there. For a manual request it runs
 * performBackup at once and cancels any timer. For an automatic one it cancels the timer and calls
 * scheduleAutoBackup, which reads the row back and starts a Timer that calls run every 24 hours.
 * The static fields timer, backupType, backupPath and dbName are shared by all these calls, and
 * each backup writes a database dump, copies folders and generates a Windows batch script that
 * restores them.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import com.lf.lfbase.service.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public final class DatabaseBackupTask extends TimerTask {
    /**
     * Folder used by run(). scheduleAutoBackup replaces it with the configured path when it starts
     * a timer, so scheduled runs write there rather than to this default.
     */
    public static String backupPath = "d:/backup/jdl";
    /**
     * Held timer. While it is non-null, scheduleAutoBackup does nothing, which is why
     * handleBackupRequest cancels it and sets it to null before rescheduling.
     */
    private static Timer timer = null;
    /**
     * Null until the config is first read or a request sets it; any non-auto value makes
     * scheduleAutoBackup return early.
     */
    private static String backupType = null;

    /**
     * Used in both the backup statement and the generated restore script. loadBackupConfig
     * overrides it from the dbName config value when that value is non-empty.
     */
    private static String dbName = "jdl";

    public DatabaseBackupTask() {
    }

    /**
     * Does nothing when a timer already exists or when the cached type is manual.
     */
    public static void scheduleAutoBackup() {
        if (timer != null) {
            // 如果timer对象已经存在，直接返回，不运行自动备份任务。
            return;
        }
        // On the first call backupType is null, so the config row is always read then.
        if (backupType != null && !backupType.equalsIgnoreCase("auto")) {
            // 如果是“手动”备份方式的话，就不需要自动启动备份服务了。
            return;
        }

        // Result columns come in select order: [0] id, [1] backuppath, [2] backuptype, [3]
        // backuptime. The code indexes them directly, so a missing row throws here.
        String[] backupConfig = loadBackupConfig();
        backupType = backupConfig[2];

        if (backupConfig[2].equalsIgnoreCase("auto")) {
            // 如果为自动方式备份，则启动自动备份定时器执行。
            backupPath = backupConfig[1];// 存放备份的路径
            // Month comes back 1-based, hence month - 1 for Calendar below.
            String[] dateParts = StringUtil.getDateParts();
            int year = Integer.parseInt(dateParts[0]);
            int month = Integer.parseInt(dateParts[1]);
            int day = Integer.parseInt(dateParts[2]);

            Calendar ca = Calendar.getInstance();
            // The first run is today at the configured hour: backuptime '02' gives 02:00:00.
            // Milliseconds keep the value from getInstance.
            ca.set(year, month - 1, day, Integer.parseInt(backupConfig[3]), 0, 0);
            // Example: with hour 02 and the current time 10:15, 02:00 today is already past, so
            // the first run moves to 02:00 tomorrow.
            if (ca.before(Calendar.getInstance())) {
                // 今天的备份时间已过，从明天开始。
                ca.add(Calendar.DATE, 1);
            }

            // 利用Timer.schedule()方法生成定时任务实例，每24小时执行一次
            timer = new Timer();
            // Period 24*3600*1000 = 86,400,000 ms. This schedule overload uses fixed-delay
            // execution, so a late run pushes the following runs back. new Timer() starts a
            // non-daemon thread.
            timer.schedule(new DatabaseBackupTask(), ca.getTime(), 24 * 3600 * 1000);

            // 记录日志
            SystemLog sl = new SystemLog();
            // Records the schedule start as a log row, with the same user and operation code that
            // performBackup uses.
            sl.id = StringUtil.newId();
            sl.uid = "admin";
            sl.opt = "5";
            sl.datetime = StringUtil.currentTime();
            sl.ip = "localhost";

            sl.ywb = "";
            sl.ywId = "";
            sl.identifier = "";

            sl.content = "系统日志：启动自动备份服务--〉从 " + year + "-" + month + "-" + day +
                              " " + backupConfig[3] + ":00 开始每24小时执行一次。";
            sl.insert();
        }
    }

    /**
     * read Table backup info
     * @return String[]  表xt_backup的记录。
     */
    public static String[] loadBackupConfig() {
        // Because dbName is read here, each config load refreshes the database name used by later
        // backups.
        if (null != ConfigReader.getValue("dbName") && !StringUtil.isEmpty(ConfigReader.getValue("dbName"))) {
            dbName = ConfigReader.getValue("dbName");
        }

        // Always reads the fixed row '001' as a flat array in column order.
        return DbQuery.
                          query(
                                  "select id,backuppath,backuptype,backuptime from xt_backup where id='001'");
    }

    /**
     * 处理备份请求
     * @param request HttpServletRequest
     */
    @SneakyThrows
    public static void handleBackupRequest(HttpServletRequest request) {
        // webRoot is taken from the first request that reaches here. performBackup, including runs
        // on the timer thread, reads it later to find the upload and emadmin folders.
        if (AppConfig.webRoot == null) {
            AppConfig.webRoot = request.getSession().getServletContext().getRealPath("/");
        }
        // 根据网页参数判断当前备份需求的类型(手动/自动)
        String backuptype, time, backupPath;
        // path is required. If it is absent, an exception is thrown, and @SneakyThrows lets it
        // leave without a throws clause.
        backupPath = request.getParameter("path");

        String sql;
        if (backupPath == null) {
            throw new Exception("传入的参数不正确！属于非正常调用。");
        }
        // Any value other than manu or auto (case-insensitive), including a missing one, becomes
        // manu, so a malformed request triggers an immediate backup.
        backuptype = request.getParameter("backuptype");
        if ( (backuptype == null) ||
            (!backuptype.equalsIgnoreCase("manu") &&
             !backuptype.equalsIgnoreCase("auto"))) {
            // 如果备份方式参数不正确，就按照手动方式进行。
            backuptype = "manu";
        }

        // A missing hour defaults to '02', which scheduleAutoBackup later parses as 2 o'clock.
        time = request.getParameter("time");
        if (time == null) {
            // 根据时间参数判断备份时间。
            time = "02";
        }

        // The directory is checked and created before the settings are saved, so a path that
        // cannot be created leaves xt_backup unchanged.
        File f = new File(backupPath);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new Exception("无法创建指定的目录:“" +
                                    request.getParameter("path") + "”，请检查目录填写是否正确。");
            }
        }

        // 首先，存储网页提交的参数到表xt_backup中
        sql = "update xt_backup set " + " backuppath='" + StringUtil.encodePath(backupPath) +
              "'," +
              "backuptype='" + backuptype + "',backuptime='" + time.replace("'", "''") + "' where id='001'";

        // 根据备份方式判断是启动自动备份（后台服务）还是手动备份。
        // 如果要手工备份，就停掉自动备份任务。
        if (backuptype.equalsIgnoreCase("manu")) {
            // performBackup catches its own errors, so the timer is stopped and the settings are
            // saved even when the backup fails.
            performBackup(backupPath);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // 存储网页提交的参数到表xt_backup中
            DbExecutor.execute(sql);

            // 如果是自动备份的话，启动后台定时备份任务->定时器
        } else if (backuptype.equalsIgnoreCase("auto")) {
            // The row must be written first, because scheduleAutoBackup reads path, type and hour
            // back from it instead of from this request.
            DbExecutor.execute(sql);

            // Cancelling first is required: with a timer still held, scheduleAutoBackup would
            // return without applying the new hour or path.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Setting the cached type to auto lets scheduleAutoBackup pass its type check even if
            // an earlier manual setting is cached.
            backupType = backuptype;
            scheduleAutoBackup();
        }

    }

    /**
     * 执行备份操作
     */
    private static void performBackup(String backupPath) {
        // 生成系统备份日志文件
        SystemLog sl = new SystemLog();
        // The log entry is filled in here, and its content is set on success or failure, then
        // inserted in finally, so each call attempts to record one outcome row.
        sl.id = StringUtil.newId();
        sl.uid = "admin";
        sl.opt = "5";
        sl.datetime = StringUtil.currentTime();
        sl.ip = "localhost";

        sl.ywb = "";
        sl.ywId = "";
        sl.identifier = "";

        try {
            // 以用户提交的备份路径创建备份文件夹
            File backupFolder = new File(backupPath + "/" +
                                         StringUtil.getBackupFolderName());
            // Each backup goes into a subfolder named by StringUtil.getBackupFolderName under the
            // given path.
            if (!backupFolder.exists()) {
                if (!backupFolder.mkdirs()) {
                    throw new Exception("无法创建指定的目录:“" +
                                        backupFolder.getAbsolutePath() +
                                        "”，请检查目录填写是否正确。");
                }
            }

            // If a dump with the same name is already in this folder, it is removed before the new
            // one is written.
            File dbFile = new File(StringUtil.encodePath(backupFolder.getAbsolutePath() + "/jdl_db.bak"));
            if (dbFile.exists()) {
                dbFile.delete();
            }

            // The database server executes this statement and writes the file itself, so the path
            // has to be reachable from the database server.
            DbExecutor.execute("backup database " +dbName+" to disk = '"
                                + StringUtil.encodePath(backupFolder.getAbsolutePath() + "/jdl_db.bak")+"'");


            // 复制"upload"和"emadmin"文件夹到备份文件夹下
            FileUtils.copyDirectoryToDirectory(new File(AppConfig.webRoot + "upload"),
                                               new File(StringUtil.encodePath(backupFolder.getAbsolutePath())));
            // copyDirectoryToDirectory creates upload and emadmin inside the backup folder. A
            // missing source folder throws, and the whole backup is then logged as failed.
            FileUtils.copyDirectoryToDirectory(new File(AppConfig.webRoot + "emadmin"),
                                               new File(StringUtil.encodePath(backupFolder.getAbsolutePath())));
            // When webRoot lies under a webapps folder, the common/lib folder beside webapps is
            // also copied, as lib, if present. Example: webRoot C:/srv/webapps/ROOT/ gives
            // C:/srv/common/lib. indexOf > 0 skips a path that starts with webapps.
            if(AppConfig.webRoot.indexOf("webapps")>0)
            {
                File f = new File(AppConfig.webRoot.substring(0,AppConfig.webRoot.indexOf("webapps"))+"common/lib");
                if (f.exists()) {
                    FileUtils.copyDirectoryToDirectory(new File(
                            AppConfig.webRoot.substring(0, AppConfig.webRoot.indexOf("webapps")) +
                            "common/lib"), new File(StringUtil.encodePath(backupFolder.
                            getAbsolutePath())));
                }
            }
            // 在备份文件夹下生成还原脚本文件
            String backpath = backupFolder.getAbsolutePath();


            // Builds a Windows batch restore script. With no argument it restores from its own
            // folder (%cd%). With one argument it restores from that subfolder of this backup
            // folder, via the path fixed here at backup time.
            String sqlstr = "";
            sqlstr += "\r\n @echo off                                                                                                        ";
            sqlstr += "\r\n cls                                                                                                              ";
            sqlstr += "\r\n if \"%1\"==\"\" goto default";
            sqlstr += "\r\n set restorepath=" + backpath + "/%1";
            sqlstr += "\r\n goto beigin_restore ";
            sqlstr += "\r\n :default";
            sqlstr += "\r\n set \"restorepath=%cd%\"";
            sqlstr +=
                    "\r\n if exist \"%ProgramFiles(x86)%\"  set \"ProgramFiles=%ProgramFiles(x86)%\"";
            sqlstr += "\r\n :beigin_restore";
            sqlstr +=
                    "\r\n @echo _______________________________________________________________                                            ";
            sqlstr +=
                    "\r\n @echo *  ************** !!! 警告!!! *******************             *                                            ";
            sqlstr +=
                    "\r\n @echo *                                                             *                                            ";
            sqlstr +=
                    "\r\n @echo *  该程序将自动从备份恢复\"该管理软件\" 的数据库数据.           *                                          ";
            sqlstr +=
                    "\r\n @echo *  数据恢复操作将覆盖系统现有的数据库,并且不可恢复.           *                                            ";
            sqlstr +=
                    "\r\n @echo *  请确认您打算进行数据恢复操作                               *                                            ";
            sqlstr +=
                    "\r\n @echo *_____________________________________________________________*                                            ";
            // keyinput defaults to n, so pressing Enter without typing exits through :finished.
            sqlstr += "\r\n set keyinput=n";
            sqlstr += "\r\n set /p keyinput=确定恢复数据请输入“y”,退出请输入“n”: ";
            sqlstr +=
                    "\r\n if %keyinput%==y goto beigin_check                                                                                  ";
            sqlstr +=
                    "\r\n goto finished                                                                                                    ";
            sqlstr +=
                    "\r\n                                                                                                                  ";
            sqlstr += "\r\n :beigin_check";
            sqlstr +=
                    "\r\n for /f \"tokens=1,2,* \" %%i in ('REG QUERY \"HKEY_LOCAL_MACHINE/SOFTWARE/lingfei/jdl\" ^| find /i \"installDir\"') do set \"jdlPath=%%k\"";
            sqlstr += "\r\n if defined jdlPath (goto beigin_do) else (goto path_err)";
            sqlstr += "\r\n :path_err";
            sqlstr +=
                    "\r\n set /p jdlPath=还原系统无法找到软件安装路径,请手工输入软件安装路径:";
            sqlstr += "\r\n if exist \"%jdlPath%/common\" (goto beigin_do) else (goto path_err)";
            sqlstr +=
                    "\r\n                                                                                                                  ";
            sqlstr +=
                    "\r\n :beigin_do                                                                                                       ";
            sqlstr +=
                    "\r\n echo 当前软件安装在:[%jdlPath%]目录中,将启动还原程序。。。。                                                                                                               ";
            // The application service is stopped and the database instance started before the
            // restore runs.
            sqlstr +=
                    "\r\n @net stop JDL                                                                                                   ";
            sqlstr += "\r\n @net start MSSQL$JDL";
            sqlstr +=
                    "\r\n echo 正在执行数据恢复，请稍等。。。。                                                                            ";
            // If the 90 tools osql exists, the script jumps to :ok90. Otherwise it runs the 80
            // command, then jumps past the 90 block to :begin_restore.
            sqlstr +=
                    "\r\n IF EXIST \"%ProgramFiles%/Microsoft SQL Server/90/Tools/Binn/osql.exe\" goto ok90  ";

            // For dbType msde the command names the server with -S %COMPUTERNAME%/JDL; otherwise
            // osql uses its default server. -E uses Windows authentication, and -l 600 sets a
            // 600-second login timeout.
            if (ConfigReader.getValue("dbType").equalsIgnoreCase("msde")) {
                sqlstr +=
                        "\r\n @\"%ProgramFiles%/Microsoft SQL Server/80/Tools/Binn/osql.exe\" -E -S %COMPUTERNAME%/JDL -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%/jdl_db.bak'\"    ";
            } else {
                sqlstr +=
                        "\r\n @\"%ProgramFiles%/Microsoft SQL Server/80/Tools/Binn/osql.exe\" -E  -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%/jdl_db.bak'\"    ";
            }
            sqlstr +=
                    "\r\n goto begin_restore                                                                                                    ";

            sqlstr +=
                    "\r\n :ok90                                                                                                       ";

            // Same server choice as the 80 branch, repeated for the 90 tools path.
            if (ConfigReader.getValue("dbType").equalsIgnoreCase("msde")) {
                sqlstr +=
                        "\r\n @\"%ProgramFiles%/Microsoft SQL Server/90/Tools/Binn/osql.exe\" -E -S %COMPUTERNAME%/JDL -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%/jdl_db.bak'\"    ";
            } else {
                sqlstr +=
                        "\r\n @\"%ProgramFiles%/Microsoft SQL Server/90/Tools/Binn/osql.exe\" -E  -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%/jdl_db.bak'\"    ";
            }
            sqlstr +=
                    "\r\n :begin_restore                                                                                                       ";
            sqlstr +=
                    "\r\n echo 数据恢复完成，正在启动服务程序，请稍等。。。。                                                              ";
            sqlstr +=
                    "\r\n @net start JDL                                                                                                  ";
            sqlstr +=
                    "\r\n echo 正在拷贝相关文件，请稍等。。。。                                                                            ";
            // After the service restarts, the backed-up upload and emadmin folders are copied over
            // the installed ones, with /e for subfolders and /y to overwrite without asking.
            sqlstr +=
                    "\r\n @xcopy %restorepath%/upload/. \"%jdlPath%/webapps/ROOT/upload/.\"   /e/y                          ";
            sqlstr +=
                    "\r\n @xcopy %restorepath%/emadmin/. \"%jdlPath%/webapps/ROOT/emadmin/.\"   /e/y                          ";
            // The lib copy line is added only when the same common/lib check used for the backup
            // finds the folder, so the script never copies a lib folder that was not saved.
            if (AppConfig.webRoot.indexOf("webapps") > 0) {
                File f = new File(AppConfig.webRoot.substring(0,
                        AppConfig.webRoot.indexOf("webapps")) + "common/lib");
                if (f.exists()) {
                    sqlstr +=
                            "\r\n @xcopy %restorepath%/lib/. \"%jdlPath%/common/lib/.\"   /e/y                          ";
                }

            }
            sqlstr +=
                    "\r\n                                                                                                                  ";
            sqlstr +=
                    "\r\n echo  数据备份恢复完成。。。                                                                                     ";
            sqlstr +=
                    "\r\n :finished                                                                                                        ";
            sqlstr +=
                    "\r\n pause                                                                                                        ";

            // The script is written as 恢复数据.bat in the backup folder. PrintWriter over a raw
            // stream uses the platform default charset for the Chinese text.
            String filenamestr = backpath + "/" + "恢复数据.bat";
            File f2 = new File(filenamestr);
            FileOutputStream fos = new FileOutputStream(f2);
            PrintWriter out = new PrintWriter(fos);
            out.println(sqlstr);
            out.flush();
            out.close();
            fos.flush();
            fos.close();

            sl.content = "系统日志：执行数据备份--〉已成功备份在 " + backupFolder.getAbsolutePath() + " 目录下。";
        } catch (Exception e) {
            // A failure in any step above replaces the message with a generic failure, even if
            // earlier files were already written. The stack trace is printed only in debug mode.
            sl.content = "系统日志：执行数据备份--〉数据备份失败。";
            if (Api.getDebugStatus()) {
                e.printStackTrace();
            }
        } finally {
            try {
                // Insert errors are swallowed so that no exception leaves this method. On the
                // Timer thread, an uncaught exception would end the thread and stop all later
                // runs.
                sl.insert();
            } catch (Exception ee) {
                if (Api.getDebugStatus()) {
                    ee.printStackTrace();
                }
            }
        }

    }

    @Override
    public final void run() {
        // Reads the static backupPath at each run, so a path changed by a later scheduleAutoBackup
        // applies to the next run.
        performBackup(DatabaseBackupTask.backupPath);
    }

}
