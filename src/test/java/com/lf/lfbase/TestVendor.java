/*
 * Starts the VendorServer from stubs.vendor at most once per JVM, on a free port. It then points
 * the http.proxyHost and http.proxyPort system properties at that server, so plain-HTTP
 * connections that use the default proxy settings reach it.
 */
package com.lf.lfbase;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.vendor.VendorServer;

/**
 * 测试用厂商服务替身 (stubs.vendor.VendorServer): 每个 JVM 启动一次, 作为 HTTP 代理, 代码中的网址不变.
 */
public final class TestVendor {
    private static HttpServer server;

    public static synchronized void start() {
        // The static field and the synchronized method together make repeat calls return without
        // starting a second server.
        if (server != null)
            return;
        try {
            // Port 0 lets the system pick a free port, which is read back from the bound address
            // below.
            server = VendorServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
