/*
 * Stores the single log-retention settings row (id '001') and acts on it. A manual save moves log
 * rows in a date range to the history table and stops any scheduled backup. An automatic save
 * schedules a daily LogBackupTask at the chosen hour. The timer and the last backup type live in
 * LogBackupTask's static fields, which save replaces, and each completed action writes a SystemLog
 * entry.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.LogBackupTask;
import com.lf.lfbase.common.SystemLog;
import com.lf.lfbase.common.UserContext;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import java.util.Calendar;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

/**
 * Service class for system log management operations.
 * Handles log backup, retention, and configuration settings.
 */
public class LogService {

	/** Reads log configuration settings from the database. */
	public static String[] read() {
		return DbQuery.query("select id,backuptype,backuptime from xt_log_back where id='001'");
	}

	/** Saves log configuration settings and manages automatic log backup settings. */
	public static void save(HttpServletRequest request) {
		String backuptype = request.getParameter("backuptype");
		// Any other value, including null, falls back to manu, in any letter case, so one of the
		// two branches below always runs.
		if (backuptype == null || (!backuptype.equalsIgnoreCase("manu") && !backuptype.equalsIgnoreCase("auto"))) {
			backuptype = "manu";
		}
		String time = request.getParameter("time");
		// A missing time defaults to "02", which is later read as the hour of day.
		if (time == null) {
			time = "02";
		}
		// Statements are joined with CRLF into one batch that DbExecutor runs in a single call.
		String sql = "update xt_log_back set backuptype='" + backuptype + "',backuptime='" + escapeQuotes(time) + "' where id='001' \r\n";
		if (backuptype.equalsIgnoreCase("manu")) {
			String ksrq = escapeQuotes(request.getParameter("ksrq"));
			String jsrq = escapeQuotes(request.getParameter("jsrq"));
			// The range compares datetime converted to a ten-character string as text; rows are
			// copied into xt_log_history before the delete in the same batch.
			sql += "insert into xt_log_history(id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) select id,uid,opt,datetime,ip,ywb,yw_id,identifier,content from xt_log where convert(varchar(10),datetime) between '" + ksrq + "' and '" + jsrq + "' \r\n";
			sql += "delete from xt_log where convert(varchar(10),datetime) between '" + ksrq + "' and '" + jsrq + "'\r\n";

			if (LogBackupTask.timer != null) {
				LogBackupTask.timer.cancel();
				LogBackupTask.timer = null;
			}

			DbExecutor.execute(sql);

			UserContext uc = UserContext.fromRequest(request);
			SystemLog systemLog = new SystemLog();
			systemLog.id = StringUtil.newId();
			systemLog.uid = uc.userName;
			systemLog.opt = "5";
			systemLog.datetime = StringUtil.currentTime();
			systemLog.ip = "localhost";
			systemLog.ywb = "";
			systemLog.ywId = "";
			systemLog.identifier = "";
			systemLog.content = "系统日志：执行日志清空--〉已成功转移至历史日志列表中。";
			systemLog.insert();
		} else if (backuptype.equalsIgnoreCase("auto")) {
			// The update runs first so that the re-read below sees the new hour.
			DbExecutor.execute(sql);

			if (LogBackupTask.timer != null) {
				LogBackupTask.timer.cancel();
				LogBackupTask.timer = null;
			}

			// Scheduling happens only if no earlier save left backupType set to something other
			// than auto.
			if (LogBackupTask.timer == null && (LogBackupTask.backupType == null || LogBackupTask.backupType.equalsIgnoreCase("auto"))) {
				String[] rs = DbQuery.query("select id,backuptype,backuptime from xt_log_back where id='001'");
				LogBackupTask.backupType = rs[1];
				if (rs[1].equalsIgnoreCase("auto")) {
					String[] now = StringUtil.getDateParts();
					int year = (Integer.parseInt(now[0]));
					// Calendar months are zero-based, hence the minus one here and the plus one in
					// the log text.
					int month = (Integer.parseInt(now[1]) - 1);
					int day = (Integer.parseInt(now[2]));
					Calendar cal = Calendar.getInstance();
					// Example: time "02" saved at 14:00 gives today at 02:00, which has already
					// passed, so the first run moves to tomorrow at 02:00 and then repeats every
					// 86400000 ms, that is 24 hours.
					cal.set(year, month, day, (Integer.parseInt(rs[2])), 0, 0);
					if (cal.before(Calendar.getInstance())) {
						cal.add(Calendar.DATE, 1);
					}

					LogBackupTask.timer = new Timer();
					LogBackupTask.timer.schedule(new LogBackupTask(), cal.getTime(), 86400000L);

					SystemLog systemLog = new SystemLog();
					systemLog.id = StringUtil.newId();
					systemLog.uid = "admin";
					systemLog.opt = "5";
					systemLog.datetime = StringUtil.currentTime();
					systemLog.ip = "localhost";
					systemLog.ywb = "";
					systemLog.ywId = "";
					systemLog.identifier = "";
					systemLog.content = "系统日志：启动自动清空日志服务--〉从 " + year + "-" + (month + 1) + "-" + day + " " + rs[2] + ":00 开始每24小时执行一次。";
					systemLog.insert();
				}
			}
		}
	}

	/** Doubles single quotes so the value stays inside its SQL string literal; null stays null. */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
