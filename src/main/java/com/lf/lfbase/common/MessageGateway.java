/*
 * Keeps the message-service settings in static fields, which getStatus loads and saveConfig writes
 * back. A daemon Timer moves queued messages from xt_waitmessagelist to xt_finishmessagelist every
 * minute after trying to send them. The stored status column lets initialize resume sending after
 * a restart, and start and stop both update it. start, stop and the sending pass are synchronized
 * on the class, so a stop waits for a running pass to finish. Edits to the static fields affect
 * sending at once but reach the database only through saveConfig.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.MailSender;
import com.lf.lfbase.messaging.SmsSender;
import com.lf.lfbase.messaging.StringUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 短信与邮件服务: 设置与运行状态 (xt_message_config '001'), 以及后台发送等待发送的消息
 * (xt_waitmessagelist), 发送后移入已发送列表 (xt_finishmessagelist)
 */
public final class MessageGateway {
    public static String smsCompany = "";    //短信网关类型
    public static String smsHost = "";       //短信网关地址
    public static String smsUser = "";       //短信账号
    public static String smsPassword = "";   //短信密码
    public static String emailHost = "";     //邮件服务器 (SMTP)
    public static String emailUser = "";     //邮件账号
    public static String emailPassword = ""; //邮件密码
    public static String emailAddress = "";  //发件人地址
    public static String smsSendTime1 = "";  //短信发送时段开始 HH:mm, 空为不限
    public static String smsSendTime2 = "";  //短信发送时段结束 HH:mm, 空为不限
    /**
     * Null while no sender runs; only start and stop change it.
     */
    private static Timer timer = null;

    /** 启动时装入设置; 停止前在运行的服务继续运行 */
    public static void initialize() {
        // getStatus also fills the settings fields, even when the service stays stopped.
        if (getStatus()[0].equals("1")) {
            start();
        }
    }

    /**
     * 服务状态与设置
     * @return [0] 运行状态 (1 运行, 0 停止), [1]-[10] smsCompany, smsHost, smsUser, smsPassword, emailHost,
     * emailUser, emailPassword, emailAddress, smsSendTime1, smsSendTime2
     */
    public static String[] getStatus() {
        // Reads row '001'; the assignments below follow the positions of the select list.
        String[] s = DbQuery.query("select status,sms_company,sms_host,sms_user,sms_password,email_host,email_user,"
                + "email_password,email_address,sms_send_time1,sms_send_time2 from xt_message_config where id='001'");
        smsCompany = s[1];
        smsHost = s[2];
        smsUser = s[3];
        smsPassword = s[4];
        emailHost = s[5];
        emailUser = s[6];
        emailPassword = s[7];
        emailAddress = s[8];
        smsSendTime1 = s[9];
        smsSendTime2 = s[10];
        return s;
    }

    /** 启动后台发送 */
    public static synchronized void start() {
        DbExecutor.execute("update xt_message_config set status='1' where id='001'");
        // A repeated start only rewrites the status; the existing timer keeps running, so at most
        // one sender exists.
        if (timer == null) {
            // The daemon flag keeps this timer from holding the JVM open.
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                public void run() {
                    sendWaitingMessages();
                }
            }, 0, 60000L); //每分钟检查一次
        }
    }

    /** 停止后台发送 */
    public static synchronized void stop() {
        DbExecutor.execute("update xt_message_config set status='0' where id='001'");
        if (timer != null) {
            // A cancelled Timer cannot be reused, so it is dropped, and the next start builds a
            // new one.
            timer.cancel();
            timer = null;
        }
    }

    /** 保存设置 */
    public static void saveConfig() {
        DbExecutor.execute("update xt_message_config set sms_company=?,sms_host=?,sms_user=?,sms_password=?,email_host=?,"
                + "email_user=?,email_password=?,email_address=?,sms_send_time1=?,sms_send_time2=? where id='001'",
                smsCompany, smsHost, smsUser, smsPassword, emailHost, emailUser, emailPassword, emailAddress,
                smsSendTime1, smsSendTime2);
    }

    /** 发送等待发送的消息: 邮件随时发送, 短信只在发送时段内发送; 发送过的移入已发送列表, 记下结果 */
    private static synchronized void sendWaitingMessages() {
        try {
            // Takes positions 11 to 15 of the current timestamp and compares them as text with the
            // HH:mm bounds. With bounds 08:00 and 20:00, "07:59" is outside and "20:00" is inside.
            // A window such as 22:00 to 06:00 never matches, because both tests must hold.
            String now = StringUtil.currentTime().substring(11, 16);
            boolean smsTime = (StringUtil.isEmpty(smsSendTime1) || now.compareTo(smsSendTime1) >= 0)
                    && (StringUtil.isEmpty(smsSendTime2) || now.compareTo(smsSendTime2) <= 0);
            String[] m = DbQuery.query("select id,type,title,content,address from xt_waitmessagelist order by id");
            // Rows are flat, five values each; the test stops at the last complete row.
            for (int i = 0; i + 4 < m.length; i += 5) {
                HashMap errorInfo = new HashMap();
                boolean sent = true;
                // Any type other than email is sent as SMS.
                if (m[i + 1].equalsIgnoreCase("email")) {
                    sent = new MailSender(m[i + 4], emailAddress, emailHost, emailUser, emailPassword, m[i + 2], m[i + 3]).sendMail();
                } else if (smsTime) {
                    sent = SmsSender.sendSms(m[i + 4], m[i + 2], m[i + 3], null, errorInfo);
                } else {
                    // An SMS outside the window stays queued, untouched, for a later pass.
                    continue;
                }
                // Insert-select carries attachement and srcid over. A failed send is still moved,
                // with state "0" and the text SmsSender stored under "err"; for email that map
                // stays empty.
                DbExecutor.execute("insert into xt_finishmessagelist(id,type,title,content,attachement,address,srcid,sendtime,state,sendResult)"
                        + " select id,type,title,content,attachement,address,srcid,?,?,? from xt_waitmessagelist where id=?",
                        StringUtil.currentTime(), sent ? "1" : "0", StringUtil.normalize((String) errorInfo.get("err")), m[i]);
                DbExecutor.execute("delete from xt_waitmessagelist where id=?", m[i]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
