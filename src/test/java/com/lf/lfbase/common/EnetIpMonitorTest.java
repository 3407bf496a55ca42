package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.TestVendor;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;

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
        assertEquals("0", DbQuery.query("select status from xt_enetip where id='001'")[0]);
    }

    @Test
    public void remoteConfigShowsTheAccountExpired() {
        String[] config = EnetIpMonitor.fetchRemoteConfig();
        assertArrayEquals(new String[] { "lf01", "http://eip.vendorone.example/", "2000-01-01", "2000-12-31",
                ",<font color=red>该帐号已过期,请及时续费!</font>", "http://www.vendor.example" },
                new String[] { config[2], config[8], config[9], config[10], config[11], config[14] });
        assertEquals("http://eip.vendorone.example/", EnetIpMonitor.getBaseUrl());
        assertArrayEquals(new String[] { "0", "", "8080" }, EnetIpMonitor.getConnectionSettings());
    }

    @Test
    public void passwordChangeIsRefused() {
        assertEquals("密码修改被中止,原因:帐号和密码核对失败!", EnetIpMonitor.changePassword(
                TestRequest.of("method", "editPassWd", "zhanghao", "lf01", "oldpwd", "pw", "newpwd", "new")));
        assertEquals("pw", DbQuery.query("select passwd from xt_enetip where id='001'")[0]);
    }

    @Test
    public void serverListIsRefreshedFromTheVendor() {
        assertArrayEquals(new String[] { "北京④服务器", "http://eip.vendorone.example/enetip.jsp" }, EnetIpMonitor.loadServerList());
        EnetIpMonitor.refreshServerList();
        assertArrayEquals(new String[] { "北京①服务器", "http://eip.vendorone.example/enetip.jsp", "北京②服务器",
                "http://eip.vendortwo.example/enetip.jsp" }, EnetIpMonitor.loadServerList());
    }
}
