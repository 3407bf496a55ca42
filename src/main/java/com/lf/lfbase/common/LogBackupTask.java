/*
 * A TimerTask that copies xt_log rows up to the current time into xt_log_history and deletes the
 * copied rows. It then records its own run as a system-log entry. ScheduledJobs sets the timer and
 * backupType fields.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.messaging.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自动清空日志任务: 每24小时把系统日志 (xt_log) 转移到历史日志 (xt_log_history)
 */
public final class LogBackupTask extends TimerTask {
    public static Timer timer = null;       //自动清空日志定时器
    public static String backupType = null; //清空方式 manu 手动, auto 自动

    @Override
    public void run() {
        // A single timestamp bounds both statements, so a row logged between them is neither
        // copied nor deleted.
        String now = StringUtil.currentTime();
        DbExecutor.execute("insert into xt_log_history(id,uid,opt,datetime,ip,ywb,yw_id,identifier,content)"
                + " select id,uid,opt,datetime,ip,ywb,yw_id,identifier,content from xt_log where datetime<=?", now);
        // Only rows whose id now exists in history are removed.
        DbExecutor.execute("delete from xt_log where datetime<=? and id in (select id from xt_log_history)", now);
        SystemLog sl = new SystemLog();
        sl.id = StringUtil.newId();
        sl.uid = "admin";
        sl.opt = "5";
        sl.datetime = StringUtil.currentTime();
        sl.ip = "localhost";
        sl.content = "系统日志：自动清空日志--〉已成功转移至历史日志列表中。";
        // This entry's time is later than now, so it stays in xt_log until the next run.
        sl.insert();
    }
}
