/*
 * Starts the application through LfBaseListener.contextInitialized on a bare Jetty ContextHandler
 * rooted at the webapp folder, after the settings rows switch message service and automatic log
 * clearing on. Startup must print nothing to System.err. Its effects are then read from AppConfig,
 * LogBackupTask, xt_log_history, MessageService and the web root, and the services are stopped in
 * finally.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestVendor;
import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.LogBackupTask;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

public class LfBaseListenerTest {

    /** 消息服务与自动清空日志设为开, 全球通网址服务与自动备份为关; 清空日志的整点今天已过, 启动时不清空 */
    @Test
    public void startStartsTheServicesTheSettingsSwitchOnWithoutErrors() throws Exception {
        TestDb.open("LfBaseListenerTest");
        TestVendor.start();
        DbExecutor.execute("update xt_message_config set status='1' where id='001' update xt_log_back set backuptype='auto',backuptime='00' where id='001' insert xt_log(id,datetime) values('l1','2024-01-01 00:00:00')");
        // Static state left by earlier tests in this JVM is cleared, so the assertions see only
        // what this startup set.
        AppConfig.runState = null;
        LogBackupTask.timer = null;
        LogBackupTask.backupType = null;
        ContextHandler webapp = new ContextHandler();
        webapp.setResourceBase("src/main/webapp");
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // System.err is swapped just around the call and restored in finally even if startup
        // throws.
        System.setErr(new PrintStream(errors));
        try {
            new LfBaseListener().contextInitialized(new ServletContextEvent(webapp.getServletContext()));
        } finally {
            System.setErr(err);
        }
        try {
            assertEquals("", errors.toString());
            assertEquals("0", AppConfig.runState);
            assertEquals("auto", LogBackupTask.backupType);
            // The pause lets a wrongly immediate run move rows before the check that history is
            // still empty.
            Thread.sleep(1000);
            assertEquals(0, DbQuery.query("select id from xt_log_history").length);
            assertEquals("1", MessageService.getStatus()[0]);
            // 网站目录: 备份复制的 upload 与 emadmin
            assertTrue(new File(AppConfig.webRoot + "upload").isDirectory() && new File(AppConfig.webRoot + "emadmin").isDirectory());
        } finally {
            MessageService.stopServer();
            // Cancelled and nulled so the daily task cannot fire in later tests and LogServiceTest
            // starts with no timer.
            LogBackupTask.timer.cancel();
            LogBackupTask.timer = null;
        }
    }
}
