package com.lf.lfbase.messaging;

import java.util.HashMap;

/**
 * 中移动短信网关: 地址与账号由短信设置给出; 连接 (connect) 并登录 (login) 后发送, 网关回答 0 为成功
 */
public final class ZhongYiDongSmsGateway {
    private final String url;
    /**
     * Values put here stay in the map and are posted with every later call.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();

    /**
     * @param url 网关地址
     * @param password 密码
     * @param host 短信设置中的网关地址
     * @param accountName 账号
     * @param extCode 扩展号码
     * @param expireTime 过期时间 (毫秒), 可为 null
     */
    public ZhongYiDongSmsGateway(String url, String password, String host, String accountName, String extCode, Long expireTime) {
        this.url = url;
        params.put("password", password);
        params.put("host", host);
        params.put("account", accountName);
        params.put("extcode", extCode);
        // A null expireTime is sent as "-1".
        params.put("expiretime", String.valueOf(expireTime == null ? -1L : expireTime.longValue()));
    }

    /** 连接网关 */
    public void connect() throws Exception {
        call("connect");
    }

    /** 发送选项: 有效时长 (毫秒) 与优先级, -1 为网关默认 */
    public void setOptions(long validTime, int priority) {
        params.put("validtime", String.valueOf(validTime));
        params.put("priority", String.valueOf(priority));
    }

    /** 登录网关 */
    public void login() throws Exception {
        call("login");
    }

    /** 发送短信, 成功为 true */
    public boolean sendSms(String mobiles, String content) throws Exception {
        params.put("mobile", mobiles);
        params.put("content", content);
        call("send");
        // call throws on any reply other than "0", so reaching this line means the gateway
        // accepted the message.
        return true;
    }

    private void call(String method) throws Exception {
        // Only the method is replaced per call; every other stored parameter is posted with it.
        params.put("method", method);
        String ret = HttpPoster.post(url, params, "GBK");
        if (ret == null || !ret.trim().equals("0")) {
            throw new Exception("中移动短信网关回答 " + ret + " (" + method + ")");
        }
    }
}
