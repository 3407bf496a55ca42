/*
 * Sends text messages through an HTTP SMS gateway and stores messages the gateway pushes back.
 * sendSms builds a GET query on the fixed gateway base address. fetchResponse then reads the whole
 * reply and reports success when it starts with "result=1". saveReceivedSms is static and uses no
 * instance state: it copies the mobile and msg request parameters into the received-message table.
 */
package com.lf.lfbase.messaging;

import com.lf.lfbase.common.SmsConfig;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.service.Api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * 畅天游短信网关接口
 */
public final class ChangTianYouSmsGateway {

    private String username;
    private String password;
    private String gatewayUrl;

    /**
     * 构造函数
     * @param username 用户名
     * @param password 密码
     */
    public ChangTianYouSmsGateway(String username, String password) {
        this.username = username;
        this.password = password;
        this.gatewayUrl = "http://sms.800617.com:4400";
    }

    /**
     * 构造函数，用户名和密码取已读取的短信网关设置
     */
    public ChangTianYouSmsGateway() {
        // Reads the account and password held in SmsConfig when the object is built, so they must
        // already be loaded by then.
        this(SmsConfig.account, SmsConfig.password);
    }

    /**
     * 发送手机短信
     * @param mobile 手机号码
     * @param msg 信息内容
     * @return 网关返回result=1时为true
     */
    public boolean sendSms(String mobile, String msg){
        String url = null;
        try {
            // Only msg is URL-encoded, as GB2312; username, password and mobile are inserted as
            // given. If encoding fails, url stays null, fetchResponse cannot open it and ends with
            // an empty reply, so false is returned.
            url = this.gatewayUrl + "/SendSms.asp?un=" + this.username + "&pwd=" + this.password + "&mobile="
                    + mobile + "&msg=" + URLEncoder.encode(msg,"GB2312");
        } catch (UnsupportedEncodingException ex) {
            if(Api.getDebugStatus()) System.out.println(ex.toString());
        }
        return fetchResponse(url);
    }

    public static boolean saveReceivedSms(HttpServletRequest httpRequest) {
        String mobile = httpRequest.getParameter("mobile");
        String content = httpRequest.getParameter("msg");
        try {
            // Inserts one row of type 'sms' with empty title and attachment, the sender number as
            // address and the current time; content and mobile pass through escapeSql first.
            String sql = "insert into xt_recemessagelist(id,type,title,content,attachement,address,recetime) values('"
                    + StringUtil.newId()
                    + "','sms','','"
                    + escapeSql(content)
                    + "','','"
                    + escapeSql(mobile)
                    + "','"
                    + StringUtil.currentTime()
                    + "')";

            DbExecutor.execute(sql);
            if(Api.getDebugStatus()) System.out.println("畅天游提醒您:短信接收成功!");
            return true;
        } catch (Exception ex) {
            // Any failure, including a database error, is reported as false rather than thrown.
            if(Api.getDebugStatus()) System.out.println(ex.toString());
            return false;
        }
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubling each quote keeps the value inside its SQL literal, e.g. it's becomes it''s; a
        // null value is concatenated by Java as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private static boolean fetchResponse(String url) {
        StringBuffer response = new StringBuffer();
        try {
            URL address = new URL(url);
            URLConnection conn = address.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while((line = reader.readLine()) != null){
                response.append(line + "\n");
            }
            reader.close();
        } catch (IOException ex) {
            if(Api.getDebugStatus()) System.out.println(ex.toString());
        }

        // A failed connection leaves the buffer empty, so the prefix test fails and false is
        // returned.
        String s = response.toString();
        boolean result = false;
        if(s.startsWith("result=1")) {
            System.out.println("畅天游提醒您：短信发送成功!");
            result = true;
        }
        else {
            // Both outcome messages are printed whether or not debug mode is on; ampersands are
            // stripped from the reply before it is shown as the error number.
            System.out.println("畅天游提醒您：短信发送失败!错误号：" + s.replace("&", "") + ";请根据错误号查询畅天游文档核对错误信息。");
            result = false;
        }
        return result;
    }
}
