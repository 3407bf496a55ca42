package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;

/**
 * 短信网关设置: 消息服务的设置 (xt_message_config '001', MessageGateway 保存) 中的短信部分
 */
public final class SmsConfig {
    public static String host = "";     //网关地址
    public static String account = "";  //账号
    public static String password = ""; //密码

    /**
     * 读取短信网关设置
     * @return [0] 编号, [1] 网关类型, [2] 网关地址, [3] 账号, [4] 密码
     */
    public static String[] loadSettings() {
        // This reads the same '001' row as MessageGateway and refreshes host, account and password
        // as a side effect. The row must exist.
        String[] s = DbQuery.query("select id,sms_company,sms_host,sms_user,sms_password from xt_message_config where id='001'");
        host = s[2];
        account = s[3];
        password = s[4];
        return s;
    }
}
