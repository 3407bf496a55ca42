/*
 * Starts the log-backup timer at most once. LogBackupTask.timer serves as the started flag, and
 * only a backuptype of auto schedules anything.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import java.util.Calendar;
import java.util.Timer;

/**
 * 启动时开始的定时任务: 日志设置 (xt_log_back) 为自动清空时, 每天在设定的整点执行 LogBackupTask (今天的已过则从明天开始)
 */
public final class ScheduledJobs {

    public static void start() {
        // A timer already exists, so repeated calls return without scheduling a second task.
        if (LogBackupTask.timer != null) {
            return;
        }
        String[] rs = DbQuery.query("select backuptype,backuptime from xt_log_back where id='001'");
        if (!rs[0].equalsIgnoreCase("auto")) {
            return;
        }
        LogBackupTask.backupType = rs[0];
        Calendar cal = Calendar.getInstance();
        // backuptime is read as an hour with minutes and seconds zeroed: 2 gives 02:00:00 today,
        // or tomorrow if that time has passed.
        cal.set(Calendar.HOUR_OF_DAY, StringUtil.toInt(rs[1]));
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        if (cal.before(Calendar.getInstance())) {
            cal.add(Calendar.DATE, 1);
        }
        // This timer thread is not a daemon.
        LogBackupTask.timer = new Timer();
        // The task repeats with a fixed delay of 86400000 ms, which is 24 hours.
        LogBackupTask.timer.schedule(new LogBackupTask(), cal.getTime(), 86400000L);
    }
}
