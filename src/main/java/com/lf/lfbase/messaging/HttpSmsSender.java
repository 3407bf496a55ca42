/*
 * Sends one text message by requesting a URL built on the configured ams_dx_address base, with
 * title, message and number as query parameters.
 */
package com.lf.lfbase.messaging;

import com.lf.lfbase.common.ConfigReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public final class HttpSmsSender {

    public static boolean sendSms(String phoneNumber, String subject,String content) throws UnsupportedEncodingException {
        boolean result=true;

        String host = ConfigReader.getValue("ams_dx_address");

        // Subject and content are UTF-8 URL-encoded; the phone number is appended as given and uri
        // is left empty.
        String sendUrl = host + "?action=send&title=" + URLEncoder.encode(subject,"utf-8") + "&message=" + URLEncoder.encode(content,"utf-8") + "&tel=" + phoneNumber + "&uri=";
        try {
            URL url = new URL(sendUrl);
            // The response stream is opened and closed unread. An IOException (gateway unreachable
            // or HTTP error) makes the send fail.
            url.openStream().close();
        } catch (IOException iOException) {
            iOException.printStackTrace();
            result=false;
        }
        // The full URL is logged whether or not the request succeeded.
        System.out.println("发送URL："+sendUrl);
        if(result) System.out.println("信息已成功发送到号码："+phoneNumber);
        return result;
    }

}
