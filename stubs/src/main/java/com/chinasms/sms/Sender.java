package com.chinasms.sms;

import stubs.vendor.VendorServer;

/**
 * STAND-IN for the chinasms SDK sender (not part of the product): its server is the vendor stand-in
 * (sms.chinasms.example). Only the members the application calls.
 */
public class Sender {
    private final String name;
    private final String pwd;

    public Sender(String name, String pwd) {
        this.name = name;
        this.pwd = pwd;
    }

    public String getServer() {
        return "http://sms.chinasms.example";
    }

    public String getComName() {
        return name;
    }

    public String getComPwd() {
        return pwd;
    }

    public String getUrl(String url) {
        return VendorServer.fetch(url);
    }

    public String massSend(String dst, String msg, String time, String subNo) {
        return getUrl(getServer() + "/send/g_send.asp?name=" + VendorServer.encode(name) + "&pwd=" + VendorServer.encode(pwd)
                + "&dst=" + VendorServer.encode(dst) + "&msg=" + VendorServer.encode(msg) + "&time=" + time + "&subNo=" + subNo);
    }
}
