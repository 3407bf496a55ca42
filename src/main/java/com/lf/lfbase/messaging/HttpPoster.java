/*
 * Sends a map as an application/x-www-form-urlencoded POST and reads the whole reply as text in
 * the same charset. Keys and values are URL-encoded with that charset, and a null value becomes an
 * empty one. Any exception along the way, including an error status or an unknown charset, ends in
 * null.
 */
package com.lf.lfbase.messaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP 表单提交.
 */
public final class HttpPoster {

    /** 以 charset 编码 POST 表单, 返回应答内容; 失败时返回 null */
    public static String post(String url, Map params, String charset) {
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (body.length() > 0)
                        body.append('&');
                    body.append(URLEncoder.encode(String.valueOf(e.getKey()), charset)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), charset));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect waits up to 10 seconds and each read up to 30 before throwing, which turns
            // into null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(charset));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                // Copies the reply in 4096-byte chunks until read returns -1 at end of stream.
                while ((n = in.read(b)) > 0)
                    buf.write(b, 0, n);
                return new String(buf.toByteArray(), charset);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
