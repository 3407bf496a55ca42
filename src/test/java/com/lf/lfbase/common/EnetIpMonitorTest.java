/*
 * Drives EnetIpMonitor against the vendor service that TestVendor.start serves, whose answers
 * refuse this account. Because of that, starting fails the account check, the password change is
 * refused, and the remote config reports the account expired. setUp stores the account, password
 * and port on row 001 of xt_enetip and calls ensureWorkerRunning with runState cleared, so the
 * settings are loaded with the service stopped. The worker test starts a real thread and stops it
 * in a finally block, so the thread does not run on into later tests.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.TestVendor;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** 全球通网址服务对厂商服务 (替身) 的调用: 账号, 密码与有效期的检查都被拒绝 */
public class EnetIpMonitorTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("EnetIpMonitorTest");
        TestVendor.start();
        DbExecutor.execute("update xt_enetip set zhanghao='lf01',passwd='pw',port='8080' where id='001'");
        AppConfig.runState = null;
        EnetIpMonitor.ensureWorkerRunning(); // 启动时: 装入设置, 服务为停止
    }

    @Test
    public void startIsRefusedByTheAccountCheck() {
        assertEquals("无法启动全球通网址服务！原因：<font color=red>帐号或者密码错误！</font>",
                assertThrows(Exception.class, EnetIpMonitor::start).getMessage());
        // A refused start leaves status 0 on row 001.
        assertEquals("0", DbQuery.query("select status from xt_enetip where id='001'")[0]);
    }

    @Test
    public void remoteConfigShowsTheAccountExpired() {
        String[] config = EnetIpMonitor.fetchRemoteConfig();
        // Indexes 2, 8 to 11 and 14 of the remote config hold the account, base URL, validity
        // start and end, the expiry note and the vendor link.
        assertArrayEquals(new String[] { "lf01", "http://eip.vendorone.example/", "2000-01-01", "2000-12-31",
                ",<font color=red>该帐号已过期,请及时续费!</font>", "http://www.vendor.example" },
                new String[] { config[2], config[8], config[9], config[10], config[11], config[14] });
        assertEquals("http://eip.vendorone.example/", EnetIpMonitor.getBaseUrl());
        // Status 0, an empty second field, and the port stored in setUp.
        assertArrayEquals(new String[] { "0", "", "8080" }, EnetIpMonitor.getConnectionSettings());
    }

    /** 停止后很快又启动 (如同账号检查通过后的 start): 原来的线程醒来后退出, 只剩一个线程 */
    @Test
    public void stopThenStartLeavesOneWorker() throws Exception {
        // Status 1 with flush 1 makes the next ensureWorkerRunning start a worker thread.
        DbExecutor.execute("update xt_enetip set status='1',flush='1' where id='001'");
        AppConfig.runState = null;
        EnetIpMonitor.ensureWorkerRunning();
        // Lets the first worker enter its loop before it is stopped.
        Thread.sleep(300);
        EnetIpMonitor.stop();
        DbExecutor.execute("update xt_enetip set status='1' where id='001'");
        // Restarts right after stop, while the first worker is still asleep.
        EnetIpMonitor.ensureWorkerRunning();
        try {
            Thread.sleep(2500);
            // Counts live threads that have EnetIpMonitor.run on their stack; after 2.5 seconds
            // the old worker has woken and left, so one remains.
            assertEquals(1, Thread.getAllStackTraces().values().stream().filter(t -> Arrays.stream(t).anyMatch(
                    e -> e.getClassName().equals(EnetIpMonitor.class.getName()) && e.getMethodName().equals("run"))).count());
        } finally {
            EnetIpMonitor.stop();
        }
    }

    @Test
    public void passwordChangeIsRefused() {
        assertEquals("密码修改被中止,原因:帐号和密码核对失败!", EnetIpMonitor.changePassword(
                TestRequest.of("method", "editPassWd", "zhanghao", "lf01", "oldpwd", "pw", "newpwd", "new")));
        // The refused change keeps the stored password.
        assertEquals("pw", DbQuery.query("select passwd from xt_enetip where id='001'")[0]);
    }

    @Test
    public void serverListIsRefreshedFromTheVendor() {
        assertArrayEquals(new String[] { "北京④服务器", "http://eip.vendorone.example/enetip.jsp" }, EnetIpMonitor.loadServerList());
        // Replaces the single stored server with the two the vendor lists, kept as name and URL
        // pairs.
        EnetIpMonitor.refreshServerList();
        assertArrayEquals(new String[] { "北京①服务器", "http://eip.vendorone.example/enetip.jsp", "北京②服务器",
                "http://eip.vendortwo.example/enetip.jsp" }, EnetIpMonitor.loadServerList());
    }
}
