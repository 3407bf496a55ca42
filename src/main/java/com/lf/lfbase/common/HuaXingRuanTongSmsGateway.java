/*
 * Posts GBK-encoded form parameters to a fixed gateway URL and treats a trimmed "0" reply as
 * success. One params map is shared by both calls. The account and password are set once, the
 * method key is overwritten per call, and mobile and content remain in the map after a send.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.messaging.HttpPoster;

import java.util.HashMap;

/**
 * 华星软通短信网关: 先登录 (connect) 再发送, 网关回答 0 为成功
 */
public final class HuaXingRuanTongSmsGateway {
    private static final String URL = "http://sms.huaxingruantong.example/sms.jsp";
    private final HashMap<String, String> params = new HashMap<String, String>();

    public HuaXingRuanTongSmsGateway(String account, String password) {
        params.put("account", account);
        params.put("password", password);
    }

    /** 登录网关 */
    public void connect() throws Exception {
        params.put("method", "login");
        // String.valueOf turns a null reply into "null", so a missing reply counts as a failed
        // login.
        if (!"0".equals(String.valueOf(HttpPoster.post(URL, params, "GBK")).trim())) {
            throw new Exception("无法登录华星软通短信网关");
        }
    }

    /** 发送短信, 成功为 true */
    public boolean sendSms(String mobiles, String content) {
        params.put("method", "send");
        params.put("mobile", mobiles);
        params.put("content", content);
        return "0".equals(String.valueOf(HttpPoster.post(URL, params, "GBK")).trim());
    }
}
