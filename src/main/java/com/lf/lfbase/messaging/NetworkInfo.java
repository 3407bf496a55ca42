/*
 * Returns the hardware address of the first non-loopback interface that has one, formatted as
 * hyphen-separated uppercase hex pairs.
 */
package com.lf.lfbase.messaging;

import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 本机网络信息.
 */
public final class NetworkInfo {

    /** 第一块非回环网卡的 MAC 地址 (XX-XX-XX-XX-XX-XX), 没有时返回 "" */
    public static String getMacAddress() {
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
                NetworkInterface ni = e.nextElement();
                byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
                if (mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++)
                    sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
                return sb.toString();
            }
        } catch (java.net.SocketException e) {
            // 取不到时返回 ""
        }
        // No such interface, or a SocketException, ends here with "".
        return "";
    }
}
