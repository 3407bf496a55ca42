package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.TestVendor;
import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.SmsConfig;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.ChangTianYouSmsGateway;
import com.lf.lfbase.messaging.MailSender;
import com.lf.lfbase.messaging.SmsSender;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.vendor.VendorServer;

public class MessageServiceTest {

    /**
     * Shared by all tests: started in setUp, stopped in tearDown, and purged only by the
     * image-mail test.
     */
    private static GreenMail mail;

    /** 邮件服务器 (GreenMail, 账号 mailer), 厂商服务替身 */
    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open("MessageServiceTest");
        TestVendor.start();
        int port;
        // Port 0 asks the OS for a free port, and closing the socket frees that port for GreenMail
        // to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("mail.smtp.port", String.valueOf(port));
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Matches the emailUser, emailPassword and emailAddress that settings() stores, so the
        // sender can log in.
        mail.setUser("mailer@lf.example", "mailer", "secret");
        mail.start();
    }

    @AfterClass
    public static void tearDown() {
        mail.stop();
    }

    /**
     * Writes all message settings through MessageService.update. Only the SMS company, host, user
     * and the two send times vary, while the mail side always points at the GreenMail account.
     * getStatus returns these values in this order, after a leading status value.
     */
    private static void settings(String company, String host, String user, String time1, String time2) {
        MessageService.update(TestRequest.of("smsCompany", company, "smsHost", host, "smsUser", user, "smsPassword", "pw",
                "emailHost", "127.0.0.1", "emailUser", "mailer", "emailPassword", "secret", "emailAddress", "mailer@lf.example",
                "smsSendTime1", time1, "smsSendTime2", time2));
    }

    /** 启动服务, 等到 id 的消息发送完, 停止服务 */
    private static void sendUntilFinished(String id) throws InterruptedException {
        MessageService.startServer();
        // Polls every 100 ms, up to 100 times (about 10 s), until the id appears in
        // xt_finishmessagelist. It does not fail on timeout, so the assertions that follow catch a
        // message that never finished.
        for (int i = 0; i < 100 && DbQuery.query("select id from xt_finishmessagelist where id=?", id).length == 0; i++)
            Thread.sleep(100);
        // Stopping after each wait lets the test change the settings before the next run.
        MessageService.stopServer();
    }

    @Test
    public void updateSavesTheSettingsAndGetStatusReadsThemBack() {
        settings("chinasms", "h", "u", "08:00", "20:00");
        assertArrayEquals(new String[] { "0", "chinasms", "h", "u", "pw", "127.0.0.1", "mailer", "secret", "mailer@lf.example",
                "08:00", "20:00" }, MessageService.getStatus());
    }

    /** 邮件随时发送, 短信在发送时段内发送; 发送过的移入已发送列表, 空地址的邮件状态为 0 */
    @Test
    public void waitingMailAndInItsSendingTimeSmsAreSentAndMovedToTheFinishedList() throws Exception {
        // The window 99:00 to 99:59 matches no clock time, so the SMS m2 must stay waiting while
        // the mails go out.
        settings("changtianyou", "", "ct", "99:00", "99:59");
        DbExecutor.execute("insert xt_waitmessagelist (id,type,title,content,address) values ('m1','email','通知','<b>hello</b>','boss@lf.example')\r\n"
                + "insert xt_waitmessagelist (id,type,title,content,address) values ('m2','sms','','你好 sms','13800000001')\r\n"
                + "insert xt_waitmessagelist (id,type,title,content,address) values ('m3','email','通知','<b>hello</b>','')");
        // Waits only on m1. m3, whose address is empty, is still expected to leave the waiting
        // list without being mailed.
        sendUntilFinished("m1");
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("通知", got[0].getSubject());
        assertEquals("boss@lf.example", got[0].getAllRecipients()[0].toString());
        // Only m2 is left waiting, held back by the send window.
        assertArrayEquals(new String[] { "m2" }, DbQuery.query("select id from xt_waitmessagelist"));

        // 00:00 to 23:59 covers almost every clock time, so m2 is now sent.
        settings("changtianyou", "", "ct", "00:00", "23:59");
        sendUntilFinished("m2");
        assertTrue(VendorServer.messages.contains("sms.800617.com 13800000001 你好 sms"));
        // The query returns flattened id/state pairs: state 1 for the two sent messages and 0 for
        // m3 with its empty address.
        assertArrayEquals(new String[] { "m1", "1", "m2", "1", "m3", "0" }, DbQuery.query("select id,state from xt_finishmessagelist order by id"));
        assertEquals(0, DbQuery.query("select id from xt_waitmessagelist").length);
        assertEquals("0", MessageService.getStatus()[0]);
    }

    @Test
    public void everyGatewayDeliversTheSms() {
        // The aomeisi gateway takes its address from this system property; the next test points it
        // at a dead port to make it fail.
        System.setProperty("ams_dx_address", "http://sms.aomeisi.example/ams.jsp");
        String[][] gateways = { { "yimeitongruan", "" }, { "dongfangboxing", "http://sms.dongfangboxing.example" },
                { "chinasms", "" }, { "zhongyidong", "" }, { "huaxingruantong", "" }, { "changtianyou", "" },
                { "zhongguoduanxinwang", "" }, { "aomeisi", "" }, { "duanxinmodem", "" } };
        for (int i = 0; i < gateways.length; i++) {
            // Every company gets the same user string, and only dongfangboxing gets a host.
            settings(gateways[i][0], gateways[i][1], "http://mas.zhongyidong.example/sms.jsp&acct", "", "");
            String mobile = "1390000000" + i;
            HashMap errorInfo = new HashMap();
            assertTrue(gateways[i][0], SmsSender.sendSms(mobile, "t", "短信" + i, null, errorInfo));
            // Each gateway except the last must leave a vendor record ending in its mobile and
            // text. The last, duanxinmodem, is checked instead through the suc entry of errorInfo.
            if (i < gateways.length - 1)
                assertTrue(gateways[i][0], VendorServer.messages.get(VendorServer.messages.size() - 1).endsWith(mobile + " 短信" + i));
            else
                assertEquals("信息成功发送!", errorInfo.get("suc"));
        }
    }

    /** 网关连不上时发送失败; 无参构造的畅天游网关用读取的设置发送 */
    @Test
    public void unreachableGatewayFailsAndTheNoArgChangTianYouGatewaySends() {
        settings("aomeisi", "", "ct", "", "");
        System.setProperty("ams_dx_address", "http://127.0.0.1:1/ams.jsp");
        // Port 1 on localhost refuses the connection, so aomeisi fails and sendSms returns false.
        assertFalse(SmsSender.sendSms("13900000011", "t", "短信", null, new HashMap()));
        // Loads the stored settings (user ct) into SmsConfig, which the no-arg gateway then sends
        // with.
        SmsConfig.loadSettings();
        assertTrue(new ChangTianYouSmsGateway().sendSms("13900000012", "短信"));
        assertTrue(VendorServer.messages.contains("sms.800617.com 13900000012 短信"));
    }

    /** https 图片是外部链接, 不作为附件 */
    @Test
    public void mailWithAnHttpsImageIsSent() throws Exception {
        // MailSender needs a web root. The https image must stay an external link and not be
        // resolved under it, and the finally block resets the root and empties the mailboxes for
        // the other tests.
        AppConfig.webRoot = new File("target").getAbsolutePath() + "/";
        mail.purgeEmailFromAllMailboxes();
        try {
            assertTrue(new MailSender("img@lf.example", "mailer@lf.example", "127.0.0.1", "mailer", "secret", "图片",
                    "<img src=\"https://img.example/a.png\">").sendMail());
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            AppConfig.webRoot = null;
            mail.purgeEmailFromAllMailboxes();
        }
    }

    @Test
    public void receivedSmsIsStored() {
        // The request's mobile and msg become the address and content of an sms row in
        // xt_recemessagelist.
        assertTrue(ChangTianYouSmsGateway.saveReceivedSms(TestRequest.of("mobile", "13800000009", "msg", "收到")));
        assertArrayEquals(new String[] { "sms", "收到", "13800000009" },
                DbQuery.query("select type,content,address from xt_recemessagelist"));
    }
}
