/*
 * Stand-in for the payment server, which cannot be had here. It is not the real service: one
 * store, orders in memory, and the answers that UpayNetwork reads.
 *
 * Start: java stubs/UpayServer.java [port] [store id] [appid] [appkey]
 * (defaults: 8700 store001 app001 key001). It listens on 127.0.0.1 only.
 *
 * POST form requests; every answer is JSON {"code":..,"msg":"..","data":{order}}, code 10000 for
 * success. A payment code must be 18 digits. An order of LARGE_AMOUNT fen or more waits for the
 * buyer (status 0) and is paid (1) at its next query; a smaller one is paid at once. A refund
 * turns a paid order into refunded (2).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UpayServer {
    static final long LARGE_AMOUNT = 10000;
    static final int SUCCESS = 10000;
    static final int BAD_REQUEST = 40001;
    static final int BAD_STORE = 40003;
    static final int NO_ORDER = 40004;
    static final int NOT_PAID = 40005;

    static final class Order {
        String sn;
        String channel;
        long totalFee;
        String ctime;
        int status;
        String payDetail;
    }

    private final String storeId;
    private final String appid;
    private final String appkey;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    UpayServer(String storeId, String appid, String appkey) {
        this.storeId = storeId;
        this.appid = appid;
        this.appkey = appkey;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8700;
        UpayServer upay = new UpayServer(arg(args, 1, "store001"), arg(args, 2, "app001"), arg(args, 3, "key001"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", upay::handle);
        server.start();
        System.out.println("UpayServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static String arg(String[] args, int i, String fallback) {
        return args.length > i ? args[i] : fallback;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), form);
        } catch (RuntimeException e) {
            answer = error(BAD_REQUEST, "bad request: " + e.getClass().getSimpleName());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> form) {
        if (!storeId.equals(form.get("store_id")) || !appid.equals(form.get("appid")) || !appkey.equals(form.get("appkey"))) {
            return error(BAD_STORE, "unknown store or wrong appid or appkey");
        }
        switch (path) {
        case "/wechat/pay":
            return pay("wechat", form);
        case "/alipay/pay":
            return pay("alipay", form);
        case "/order/query":
            return query(form.get("order_sn"));
        case "/wechat/revoke":
            return revoke("wechat", form.get("order_sn"));
        case "/alipay/revoke":
            return revoke("alipay", form.get("order_sn"));
        default:
            return error(BAD_REQUEST, "unknown request " + path);
        }
    }

    private String pay(String channel, Map<String, String> form) {
        String code = form.getOrDefault("auth_code", "");
        if (!code.matches("[0-9]{18}")) {
            return error(BAD_REQUEST, "payment code must be 18 digits");
        }
        long amount;
        try {
            amount = Long.parseLong(form.getOrDefault("total_fee", ""));
        } catch (NumberFormatException e) {
            return error(BAD_REQUEST, "bad total_fee");
        }
        if (amount <= 0) {
            return error(BAD_REQUEST, "bad total_fee");
        }
        Order order = new Order();
        order.sn = "UP" + System.currentTimeMillis() + sequence.incrementAndGet();
        order.channel = channel;
        order.totalFee = amount;
        order.ctime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        order.status = amount >= LARGE_AMOUNT ? 0 : 1;
        // The buyer's account is derived from the payment code.
        order.payDetail = channel.equals("wechat")
                ? "{\"openid\":\"o" + Long.toHexString(Long.parseLong(code)) + "\"}"
                : "{\"buyer_logon_id\":\"" + code.substring(0, 3) + "****" + code.substring(14) + "\"}";
        orders.put(order.sn, order);
        return success(order);
    }

    private synchronized String query(String sn) {
        Order order = sn == null ? null : orders.get(sn);
        if (order == null) {
            return error(NO_ORDER, "order not found");
        }
        if (order.status == 0) {
            order.status = 1;
        }
        return success(order);
    }

    private synchronized String revoke(String channel, String sn) {
        Order order = sn == null ? null : orders.get(sn);
        if (order == null || !order.channel.equals(channel)) {
            return error(NO_ORDER, "order not found");
        }
        if (order.status != 1) {
            return error(NOT_PAID, "order is not paid");
        }
        order.status = 2;
        return success(order);
    }

    private static String success(Order order) {
        return "{\"code\":" + SUCCESS + ",\"msg\":\"success\",\"data\":{\"order_sn\":\"" + order.sn + "\",\"total_fee\":" + order.totalFee
                + ",\"ctime\":\"" + order.ctime + "\",\"status\":" + order.status + ",\"order_pay_detail\":\""
                + order.payDetail.replace("\"", "\\\"") + "\"}}";
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
