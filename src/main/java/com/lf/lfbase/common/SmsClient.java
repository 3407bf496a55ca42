/*
 * Sends one SMS by posting a SOAP 1.2 SendSMS request to a web service and returning the text of
 * the SendSMSResult element. The constructor normalises the service base URL and keeps the serial
 * number and password in fields, and sendSms reads them for every call. Network and parsing errors
 * never reach the caller; sendSms returns null instead.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 发送短信类
 */
public class SmsClient {
    /**
     * Base URL that always ends with "/", so that "webservice.asmx" can be appended directly.
     */
    public String serviceUrl;
    public String serialNumber;
    public String password;

    public SmsClient() {
    }

    /**
     * 初始化类参数
     * @param url sms服务地址
     * @param sn 序列号
     * @param pwd sms密码
     */
    public SmsClient(String url, String sn, String pwd) {
        // These defaults are overwritten further down in the same constructor, so the url, sn and
        // pwd arguments are what the object keeps.
        this.serviceUrl = "http://203.0.113.10:8060/";
        this.serialNumber = "";
        this.password = "";
        if (url.lastIndexOf("/") == url.length()-1)
            this.serviceUrl = url;
        else
            this.serviceUrl = url + "/";
        // The serial number is stored in upper case.
        this.serialNumber = sn.toUpperCase();
        this.password = pwd;
    }

    /**
     * 发送短信
     */
    public String sendSms(String mobile, String content) {
        // Stays empty if no response line contains a SendSMSResult element, so that case returns
        // "" rather than null.
        String codeString = "";
        // Only the mobile number and message text pass through escapeXml; the serial number and
        // password are inserted as stored.
        String xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                "<soap12:Body>" +
                "<SendSMS xmlns=\"http://tempuri.org/\">" +
                        "<sn>" + serialNumber + "</sn>" +
                        "<pwd>" + password + "</pwd>" +
                        "<mobile>" + escapeXml(mobile) + "</mobile>" +

                        "<content>" + escapeXml(content) + "</content>" +
                "</SendSMS>" +
                "</soap12:Body>" +
                "</soap12:Envelope>";
        String serviceAddress = serviceUrl + "webservice.asmx";
        String soapAction = "http://tempuri.org/SendSMS";
        try {
            URL url = new URL(serviceAddress);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The body is encoded as GB2312 to match the declared charset, and Content-Length is
            // the byte count of that encoding, not the character count.
            bout.write(xmlStr.getBytes("gb2312"));
            byte[] b = bout.toByteArray();
            conn.setRequestProperty("Content-Length", String.valueOf(b.length));
            conn.setRequestProperty("Content-Type", "text/xml; charset=gb2312");
            conn.setRequestProperty("SOAPAction", soapAction);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream out = conn.getOutputStream();
            out.write(b);
            out.close();
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader in = new BufferedReader(isr);
            String inputLine;
            // The response is scanned line by line, so a result element is found only when its
            // opening and closing tags sit on the same line; if several match, the last one wins.
            while ((inputLine = in.readLine()) != null) {
                Pattern p = Pattern.compile("<SendSMSResult>(.*)</SendSMSResult>");
                Matcher m = p.matcher(inputLine);

                while (m.find()) {
                    codeString = m.group(1);
                }
            }
            in.close();
            // The captured text is encoded with the platform default charset and the bytes are
            // decoded as UTF-8 before being returned.
            return new String(codeString.getBytes(), "utf-8");
        } catch (Exception e) {
            // Any failure (bad URL, connection, HTTP error, encoding) returns null; the stack
            // trace is printed only in debug mode.
            if (Api.getDebugStatus()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    //转义XML特殊字符
    private static String escapeXml(String value) {
        if (value == null) return null;
        // "&" is replaced first so the entities added for "<" and ">" are not escaped again; for
        // example "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
