/*
 * Stand-ins for the outside servers that the code names and that can't be had here: WeChat's
 * token server and the XQT pay gateway (https), and the public IP service (http). They listen on this
 * machine's ports 443 and 80; the tests' JVM resolves the servers' host names to 127.0.0.1
 * (src/test/resources/hosts) and trusts the certificate the build makes (pom.xml).
 * The pay gateway answers every order unpaid, unless a test's own call to setPaid says paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServers {

    private static HttpServer http;
    private static HttpsServer https;
    private static volatile boolean available = true;
    private static volatile boolean paid;
    private static final SecureRandom random = new SecureRandom();
    /** refresh token -> openid */
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private static final Map<String, Boolean> usedCodes = new ConcurrentHashMap<String, Boolean>();
    /** order id -> its sign */
    private static final Map<String, String> orders = new ConcurrentHashMap<String, String>();

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/sns/oauth2/access_token", handler("UTF-8", StandInServers::accessToken));
        https.createContext("/sns/oauth2/refresh_token", handler("UTF-8", StandInServers::refreshToken));
        https.createContext("/gateway/weixin/wap-weixinpay.asp", handler("GBK", StandInServers::payOrder));
        https.createContext("/gateway/zx_orderquery.asp", handler("GBK", StandInServers::orderQuery));
        https.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/service/getIpInfo.php", handler("UTF-8", StandInServers::ipInfo));
        http.start();
    }

    /** For tests only: false makes every server answer 503, as a server that is down. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** For tests only: how the pay gateway answers queries from now on. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private interface Answer {
        String answer(Map<String, String> query, HttpExchange exchange) throws Exception;
    }

    private static HttpHandler handler(final String charset, final Answer answer) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = new byte[0];
                int code = 503;
                if (available) {
                    try {
                        body = answer.answer(query(exchange), exchange).getBytes(Charset.forName(charset));
                        code = 200;
                    } catch (Exception e) {
                        code = 500;
                    }
                }
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset);
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String newToken() {
        return new java.math.BigInteger(130, random).toString(32);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String error(int errcode, String errmsg) throws Exception {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg).toString();
    }

    private static String token(String openid, String refreshToken) throws Exception {
        return new JSONObject().put("access_token", newToken()).put("expires_in", 7200)
                .put("refresh_token", refreshToken).put("openid", openid).put("scope", "snsapi_userinfo").toString();
    }

    /** A code is good once, for an app that sends its id and secret. */
    private static String accessToken(Map<String, String> q, HttpExchange exchange) throws Exception {
        String code = q.get("code");
        if (empty(q.get("appid")) || empty(q.get("secret")) || !"authorization_code".equals(q.get("grant_type"))) {
            return error(40013, "invalid appid or secret");
        }
        if (empty(code) || usedCodes.putIfAbsent(code, Boolean.TRUE) != null) {
            return error(40029, "invalid code");
        }
        // The openid is derived from the app id and the code, so each new code gives a new openid.
        // WeChat instead gives one openid per user and app, whatever the code.
        String openid = "o" + Integer.toHexString((q.get("appid") + code).hashCode());
        String refreshToken = newToken();
        refreshTokens.put(refreshToken, openid);
        return token(openid, refreshToken);
    }

    private static String refreshToken(Map<String, String> q, HttpExchange exchange) throws Exception {
        // Only refresh_token and grant_type are checked here, and appid is ignored, while WeChat's
        // refresh call takes and checks the app id.
        String openid = q.get("refresh_token") == null ? null : refreshTokens.get(q.get("refresh_token"));
        if (openid == null || !"refresh_token".equals(q.get("grant_type"))) {
            return error(40030, "invalid refresh_token");
        }
        return token(openid, q.get("refresh_token"));
    }

    /** The caller's own address. */
    private static String ipInfo(Map<String, String> q, HttpExchange exchange) throws Exception {
        if (!"myip".equals(q.get("ip"))) {
            return new JSONObject().put("code", 1).put("data", "invalid ip").toString();
        }
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        return new JSONObject().put("code", 0).put("data", new JSONObject().put("ip", ip)).toString();
    }

    private static String payOrder(Map<String, String> q, HttpExchange exchange) {
        String order = q.get("sdcustomno");
        if (empty(q.get("customerid")) || empty(order) || empty(q.get("sign")) || empty(q.get("orderAmount"))) {
            throw new IllegalArgumentException("incomplete order"); // answered 500
        }
        orders.put(order, q.get("customerid"));
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><fill><items><item name=\"state\" value=\"1\" />"
                + "<item name=\"url\" value=\"weixin://wxpay/bizpayurl?pr=" + order + "\" /></items></fill>";
    }

    private static String orderQuery(Map<String, String> q, HttpExchange exchange) {
        String order = q.get("sdcustomno");
        if (empty(q.get("sign")) || order == null || !orders.containsKey(order)
                || !orders.get(order).equals(q.get("customerid"))) {
            return "<?xml version=\"1.0\" encoding=\"GBK\"?><fill><items><item name=\"error\" value=\"no order\" /></items></fill>";
        }
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><fill><items><item name=\"state\" value=\"" + (paid ? "1" : "0")
                + "\" /><item name=\"sd51no\" value=\"" + order + "\" /></items></fill>";
    }
}
