/*
 * Sends an SMS by posting account, password, mobiles and content as a GBK form to a fixed gateway
 * address; success means the trimmed reply is exactly 0.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.messaging.HttpPoster;

import java.util.HashMap;

/**
 * 中国短信网网关: 每次发送带账号和密码, 网关回答 0 为成功
 */
public final class ZhongGuoDuanXinWangSmsGateway {
    private static final String URL = "http://sms.zhongguoduanxinwang.example/send.jsp";
    private final String account;
    private final String password;

    public ZhongGuoDuanXinWangSmsGateway(String account, String password) {
        this.account = account;
        this.password = password;
    }

    /** 发送短信, 成功为 true */
    public boolean sendSms(String mobiles, String content) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("account", account);
        map.put("password", password);
        map.put("mobile", mobiles);
        map.put("content", content);
        String ret = HttpPoster.post(URL, map, "GBK");
        // A null reply means the post failed, and it counts as failure rather than throwing.
        return ret != null && ret.trim().equals("0");
    }
}
