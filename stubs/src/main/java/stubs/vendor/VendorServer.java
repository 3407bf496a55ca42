package stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the vendors' HTTP servers (not part of the product): the E-net services (enet.vendor.example,
 * eip.*.example) and the SMS gateways, in one JDK HTTP server that the application reaches as its HTTP proxy
 * (-Dhttp.proxyHost/-Dhttp.proxyPort), so every URL stays as the code writes it.
 * Every E-net licence, account, password, session, expiry, user-count and registration check refuses; ip.jsp
 * answers the caller's address. An SMS gateway's login or connect accepts any account; the gateway keeps each
 * message ({@link #messages}) and answers in its success format.
 * Answers to GET are in the platform charset, answers to POST in GBK, as the callers read them.
 */
public final class VendorServer implements HttpHandler {

    /** SMS messages received, each "host mobile content" */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("vendor stand-in listening on port " + port);
    }

    /** Starts the stand-in on the port (0: any free port) */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new VendorServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> p = params(uri.getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded"))
            p.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
        Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(type);
        String answer = answer(host, uri.getPath(), p, new String(body, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8),
                ex.getRemoteAddress().getAddress().getHostAddress());
        byte[] out = answer.getBytes(ex.getRequestMethod().equalsIgnoreCase("POST") ? Charset.forName("GBK") : Charset.defaultCharset());
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String answer(String host, String path, Map<String, String> p, String body, String caller) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        String method = String.valueOf(p.get("method"));
        if (file.equals("ip.jsp"))
            return caller;
        if (file.equals("enetip_server.jsp"))
            return "北京①服务器|http://eip.vendorone.example/enetip.jsp<br>北京②服务器|http://eip.vendortwo.example/enetip.jsp";
        if (file.equals("enet_luyou_guide.jsp"))
            return method.equals("getLuyouQQ") ? "10000" : "tplink|TP-LINK;dlink|D-Link";
        if (file.equals("create_user_problem.jsp"))
            return "1";
        if (file.equals("enetip.jsp")) // queryDate: the account's term has ended; queryCN: no company for any account
            return method.equals("queryDate") ? "http://eip.vendorone.example/|2000-01-01@2000-12-31~-1$http://www.vendor.example"
                    + "^http://eip.vendorone.example/enetip_update.jsp*" : method.equals("queryCN") ? ""
                    : method.equals("registerCN") ? "0" : "帐号或者密码有误";
        if (host.startsWith("eip.")) // address registration
            return "帐号已过期";
        if (host.startsWith("enet.")) // session id, user count, registration
            return "0";
        // SMS gateways
        if (file.equals("checkcontent.asp"))
            return "errid=0";
        if (method.equals("login") || method.equals("connect"))
            return "0";
        String mobile = file.equals("webservice.asmx") ? tag(body, "mobile") : first(p, "mobile", "tel", "dst", "phone");
        String content = file.equals("webservice.asmx") ? tag(body, "content") : first(p, "msg", "message", "content");
        if (mobile == null)
            return "";
        messages.add(host + " " + mobile + " " + content);
        if (file.equals("SendSms.asp"))
            return "result=1";
        if (file.equals("webservice.asmx"))
            return "<SendSMSResult>0</SendSMSResult>";
        if (file.equals("g_send.asp"))
            return "num=1&success=" + mobile + "&faile=&err=&errid=0";
        return "0";
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys)
            if (p.get(k) != null)
                return p.get(k);
        return null;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return m;
    }

    /** Percent-decodes; the gateways' clients send UTF-8 or GBK text: UTF-8 when the bytes are UTF-8, else GBK */
    private static String decode(String s) {
        try {
            byte[] b = URLDecoder.decode(s, "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
            } catch (CharacterCodingException e) {
                return new String(b, Charset.forName("GBK"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** For the SDK stand-ins: GET a URL (through the JVM's proxy settings), null when it fails */
    public static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(readAll(in), Charset.defaultCharset());
        } catch (IOException e) {
            return null;
        }
    }

    /** For the SDK stand-ins: URL-encodes in GBK */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "GBK");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
