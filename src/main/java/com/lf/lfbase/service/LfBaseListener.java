/*
 * On web application startup, records the application's real root path with a trailing slash in
 * AppConfig, then starts the IP monitor, automatic database backup, message gateway and scheduled
 * jobs in that order.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.DatabaseBackupTask;
import com.lf.lfbase.common.EnetIpMonitor;
import com.lf.lfbase.common.MessageGateway;
import com.lf.lfbase.common.ScheduledJobs;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet context listener for application lifecycle management.
 * Handles application initialization and background service startup.
 */
public class LfBaseListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
	}

	public void contextInitialized(ServletContextEvent event) {
		try {
			AppConfig.webRoot = event.getServletContext().getRealPath("/") + "/";
			EnetIpMonitor.ensureWorkerRunning();
			DatabaseBackupTask.scheduleAutoBackup();
			MessageGateway.initialize();
			ScheduledJobs.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
