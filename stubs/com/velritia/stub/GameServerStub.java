// Stand-in for the game's server, for the tests and the start example only: the real server is not
// part of this project. One local port (the JVM's https.proxyPort): plain HTTP is sign-in and
// downloads; a CONNECT is the game API over TLS, with the certificate for 203.0.113.10 from the
// keystore the build makes (javax.net.ssl.trustStore). Billing answers unpaid unless the caller
// granted an account vouchers.
package com.velritia.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

/**
 * An acceptor daemon thread gives each loopback connection its own daemon thread; a CONNECT is
 * answered, then the socket is wrapped in server-side TLS and a second head is read. Requests go
 * through the synchronized handle, so the account, token, voucher and order maps share the
 * instance lock: served documents come first, then POST /api/login, which issues a UUID token,
 * then the voucher routes, where an optional /testN prefix gives serverId N (default 1). There, a
 * GET with an order number reads an order, and a POST returns an existing order with the same
 * requestId before spending a voucher.
 */
public final class GameServerStub {
    private static final Pattern VOUCHER =
            Pattern.compile("(?:/test([1-9][0-9]*))?/api/commerce/player/client-voucher(?:/([A-Za-z0-9_-]+))?");
    private static GameServerStub instance;

    private final ServerSocket server;
    private final SSLContext tls;
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();   // account -> {password, userId}
    private final Map<String, String> tokens = new HashMap<String, String>();         // token -> userId
    private final Map<String, Integer> vouchers = new HashMap<String, Integer>();     // userId -> count
    private final List<JSONObject> orders = new ArrayList<JSONObject>();
    private final Map<String, String> documents = new HashMap<String, String>();
    private final List<String> requests = new ArrayList<String>();
    private boolean deliver = true;

    private GameServerStub(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connection(socket);
                            }
                        }, "game-server-stub-connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "game-server-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the stand-in once per process on the port named by https.proxyPort. */
    public static synchronized GameServerStub start() throws Exception {
        if (instance == null) instance = new GameServerStub(Integer.getInteger("https.proxyPort"));
        return instance;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Adds a sign-in account and returns its numeric userId. */
    public synchronized String addAccount(String account, String password) {
        String userId = String.valueOf(10001 + accounts.size());
        accounts.put(account, new String[] {password, userId});
        return userId;
    }

    public synchronized void grantVouchers(String userId, int count) {
        vouchers.put(userId, count);
    }

    /** When false, new orders stay PAID and are not delivered on a query. */
    public synchronized void setDeliver(boolean value) {
        deliver = value;
    }

    /** Serves body at GET path (a path under /download/). */
    public synchronized void serve(String path, String body) {
        documents.put(path, body);
    }

    /** "METHOD path" of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized List<JSONObject> orders(String userId) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject order : orders) {
            if (userId.equals(order.optString("accountId"))) result.add(order);
        }
        return result;
    }

    private void connection(Socket socket) {
        try {
            InputStream input = socket.getInputStream();
            String[] head = head(input);
            if (head.length > 0 && head[0].startsWith("CONNECT ")) {
                OutputStream output = socket.getOutputStream();
                output.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                SSLSocket secure = (SSLSocket) tls.getSocketFactory()
                        .createSocket(socket, "203.0.113.10", socket.getPort(), true);
                secure.setUseClientMode(false);
                socket = secure;
                input = secure.getInputStream();
                head = head(input);
            }
            if (head.length == 0) return;
            String[] line = head[0].split(" ");
            int length = 0;
            String authorization = "";
            for (int i = 1; i < head.length; i++) {
                String header = head[i].toLowerCase(Locale.ROOT);
                String value = head[i].substring(head[i].indexOf(':') + 1).trim();
                if (header.startsWith("content-length:")) length = Integer.parseInt(value);
                if (header.startsWith("authorization:")) authorization = value;
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int count = input.read(body, read, length - read);
                if (count < 0) return;
                read += count;
            }
            Object[] response = handle(line[0], line[1], authorization, new String(body, StandardCharsets.UTF_8));
            byte[] bytes = ((String) response[1]).getBytes(StandardCharsets.UTF_8);
            OutputStream output = socket.getOutputStream();
            output.write(("HTTP/1.1 " + response[0] + " Stub\r\nContent-Type: application/json\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write(bytes);
            output.flush();
        } catch (Exception ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads a request head up to the blank line; an empty array when the peer closed first. */
    private static String[] head(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != -1; ) {
            bytes.write(value);
            String text = bytes.toString("ISO-8859-1");
            if (value == '\n' && text.endsWith("\r\n\r\n")) return text.trim().split("\r\n");
        }
        return new String[0];
    }

    private synchronized Object[] handle(String method, String path, String authorization, String body)
            throws Exception {
        requests.add(method + " " + path);
        if (method.equals("GET") && documents.containsKey(path)) return new Object[] {200, documents.get(path)};
        if (method.equals("POST") && path.equals("/api/login")) return login(new JSONObject(body));
        Matcher voucher = VOUCHER.matcher(path);
        if (!voucher.matches()) return error(404, "Not found");
        String userId = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
        if (userId == null) return error(401, "Login expired");
        int serverId = voucher.group(1) == null ? 1 : Integer.parseInt(voucher.group(1));
        String orderNo = voucher.group(2);
        if (method.equals("GET") && orderNo != null) {
            for (JSONObject order : orders) {
                if (order.getString("orderNo").equals(orderNo) && order.getString("accountId").equals(userId)) {
                    if (deliver && "PAID".equals(order.getString("status"))) order.put("status", "DELIVERED");
                    return new Object[] {200, new JSONObject().put("code", 0).put("data", order).toString()};
                }
            }
            return error(404, "No such order");
        }
        if (!method.equals("POST") || orderNo != null) return error(405, "Method not allowed");
        JSONObject request = new JSONObject(body);
        String requestId = request.getString("requestId");
        for (JSONObject order : orders) {
            if (order.getString("requestId").equals(requestId) && order.getString("accountId").equals(userId)) {
                return new Object[] {200, new JSONObject().put("code", 0).put("data", order).toString()};
            }
        }
        Integer left = vouchers.get(userId);
        if (left == null || left < 1) {
            return new Object[] {402, new JSONObject().put("code", 402).put("orderCreated", false)
                    .put("message", "Not enough vouchers").toString()};
        }
        vouchers.put(userId, left - 1);
        JSONObject order = new JSONObject()
                .put("orderNo", "V" + (orders.size() + 1))
                .put("status", deliver ? "DELIVERED" : "PAID")
                .put("accountId", userId)
                .put("requestId", requestId)
                .put("serverId", serverId)
                .put("payType", request.getInt("payType"))
                .put("resourceId", request.getInt("resourceId"));
        orders.add(order);
        return new Object[] {200, new JSONObject().put("code", 0).put("data", order).toString()};
    }

    private Object[] login(JSONObject request) throws Exception {
        String[] account = accounts.get(request.optString("account"));
        if (account == null || !account[0].equals(request.optString("password"))) {
            return new Object[] {200, new JSONObject().put("code", 1).put("msg", "Wrong account or password").toString()};
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account[1]);
        JSONObject data = new JSONObject().put("userId", account[1])
                .put("userName", request.optString("account")).put("token", token);
        return new Object[] {200, new JSONObject().put("code", 0).put("msg", "ok").put("data", data).toString()};
    }

    private static Object[] error(int status, String message) throws Exception {
        return new Object[] {status, new JSONObject().put("code", status).put("message", message).toString()};
    }
}
