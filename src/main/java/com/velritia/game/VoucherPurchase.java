/*
 * Places a voucher purchase through a server commerce endpoint and keeps at most one pending
 * receipt per server and account in SharedPreferences, so a purchase cut off by a crash or network
 * failure is checked again instead of being sent twice. action validates the four integer purchase
 * fields, and scope derives the storage key. Both run overloads store the receipt (action plus a
 * random requestId) before POSTing, then record the accepted order number and query it by GET. The
 * receipt is removed only when the server proves no order was created or the order is DELIVERED,
 * CLOSED or REFUNDED; transport, parse and identity failures return a message and leave it stored.
 * LoginCheck is consulted around each request so that a switched account stops the flow, and every
 * outcome is reported as a returned string.
 */
package com.velritia.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds only static members. The shared state is the "voucher_pending_v1" preferences file, keyed
 * by scope, which both run overloads read and write.
 */
final class VoucherPurchase {
    /**
     * Returned by the private run for payType 1 before any receipt is read or written. It is also
     * returned with a suffix when a stored receipt has payType 1.
     */
    static final String RECHARGE_UNCONFIGURED =
            "\u6b64\u5145\u503c\u6863\u6682\u672a\u914d\u7f6e\u4ee3\u91d1\u5238\u5151\u6362\uFF0C\u8BF7\u8054\u7CFB\u7BA1\u7406\u5458";
    /**
     * Same role as RECHARGE_UNCONFIGURED, but for payType 7.
     */
    static final String VOUCHER_TOPUP_BLOCKED =
            "\u4ee3\u91d1\u5238\u5145\u503c\u5165\u53e3\u6682\u672a\u914d\u7f6e\uff1b\u4e0d\u4f1a\u7528\u5238\u8d2d\u4e70\u4ee3\u91d1\u5238";

    /**
     * method is "POST" or "GET", and jsonBody is null for GET. A thrown exception is treated as an
     * unknown outcome, so the receipt is kept.
     */
    interface Transport { Response request(String method, String url, String authorization, String jsonBody) throws Exception; }
    /**
     * A false result makes run return at once without removing any stored receipt.
     */
    interface LoginCheck { boolean current(); }
    /**
     * body must parse as a JSON object even on error statuses; otherwise run reports the result as
     * unconfirmed and keeps the receipt.
     */
    static final class Response {
        final int status; final String body;
        Response(int status, String body) { this.status = status; this.body = body; }
    }

    /**
     * Copies the four fields into a new object after checking them. For example,
     * {"payType":3,"resourceId":12,"activityId":0,"heroIdx":0} passes, while a string "3" or a
     * payType of 0 throws IllegalArgumentException.
     */
    static JSONObject action(JSONObject source) throws Exception {
        String[] names = {"payType", "resourceId", "activityId", "heroIdx"};
        // The object must have exactly four keys, and get below throws on any missing name, so no
        // extra key can get through.
        if (source.length() != 4) {
            throw new IllegalArgumentException("Voucher parameters");
        }
        JSONObject action = new JSONObject();
        for (String name : names) {
            Object value = source.get(name);
            // Only Integer values are accepted, which rules out strings, doubles and Long values;
            // negative values are also rejected.
            if (!(value instanceof Integer) || (Integer) value < 0) {
                throw new IllegalArgumentException("Voucher parameters");
            }
            action.put(name, value);
        }
        // activityId and heroIdx may be zero, but payType and resourceId must be positive.
        if (action.getInt("payType") == 0 || action.getInt("resourceId") == 0) {
            throw new IllegalArgumentException("Voucher parameters");
        }
        return action;
    }
    /**
     * Returns the 64-character lowercase hex SHA-256 of "server|accountId", so the preference key
     * never holds the server or account text literally. accountId must be 1 to 19 decimal digits
     * without a leading zero: "1024" passes, "0" and "012" throw.
     */
    static String scope(String server, String accountId) throws Exception {
        if (!accountId.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Voucher account");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((server + "|" + accountId).getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        // Masking with 0xff keeps negative bytes as two hex digits, for example -1 becomes "ff"
        // rather than a sign-extended value.
        for (byte b : digest) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }
    /**
     * Compares the four fields numerically. Both objects should already have passed action, or
     * getInt may throw.
     */
    static boolean sameAction(JSONObject first, JSONObject second) throws Exception {
        for (String name : new String[]{"payType", "resourceId", "activityId", "heroIdx"}) {
            if (first.getInt(name) != second.getInt(name)) return false;
        }
        return true;
    }

    /**
     * Makes up to two attempts and polls within each. On attempt 0 a stored receipt for a
     * different item is settled first; once it is cleared, attempt 1 stores a fresh receipt for
     * the requested item. Polling sends at most 61 requests, 300 ms apart, all under one 20-second
     * deadline. An empty string means the order settled with no further attempt needed.
     */
    static String run(Context context, String server, String accountId, String token, JSONObject requestedAction,
                      Transport transport, LoginCheck loginCheck) throws Exception {
        // The return value is discarded. Any exception it raises reaches the caller before any
        // receipt is read or written.
        RealmDirectory.serverIdForApi(server);
        JSONObject action = action(requestedAction);
        // Both overloads use the same file name, so each sees the receipts written by the other.
        SharedPreferences preferences = context.getSharedPreferences("voucher_pending_v1", Context.MODE_PRIVATE);
        String key = scope(server, accountId);
        String base = server + "/api/commerce/player/client-voucher";
        // The deadline is set once, so both attempts share the same 20 seconds.
        long deadline = System.nanoTime() + 20000000000L;
        // A stale receipt for another item is settled first; the requested item then gets one more attempt.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (!loginCheck.current()) return "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
            String pendingText = preferences.getString(key, null);
            boolean hadPending = pendingText != null;
            JSONObject pending;
            boolean sameAction;
            try {
                // The receipt is committed synchronously before any request. If the commit fails,
                // nothing is sent, so the server never receives a requestId the device could not
                // later re-check.
                if (!hadPending) {
                    pending = new JSONObject().put("action", action)
                            .put("requestId", UUID.randomUUID().toString());
                    if (!preferences.edit().putString(key, pending.toString()).commit()) {
                        return "\u65e0\u6cd5\u4fdd\u5b58\u8d2d\u4e70\u51ed\u8bc1\uff0c\u672c\u6b21\u672a\u63d0\u4ea4";
                    }
                    sameAction = true;
                } else {
                    // The saved receipt is validated again. requestId must be in canonical
                    // lowercase UUID form, because uppercase text fails the equality with
                    // UUID.toString. Any failure lands in the catch below and returns without
                    // touching storage.
                    pending = new JSONObject(pendingText);
                    JSONObject saved = action(pending.getJSONObject("action"));
                    String savedRequestId = pending.getString("requestId");
                    if (!UUID.fromString(savedRequestId).toString().equals(savedRequestId)) {
                        throw new IllegalArgumentException("Voucher receipt");
                    }
                    sameAction = sameAction(saved, action);
                }
            } catch (Exception invalidCredential) {
                return "\u672c\u673a\u8d2d\u4e70\u51ed\u8bc1\u5f02\u5e38\uff0c\u672a\u63d0\u4ea4\u65b0\u8d2d\u4e70";
            }
            // orderNo is stored only after the server accepts an order. While it is empty, the
            // request is a POST.
            String orderNo = pending.optString("orderNo", "");
            // orderNo becomes part of the URL path, so only these characters are allowed.
            if (!orderNo.isEmpty() && !orderNo.matches("[A-Za-z0-9_-]{1,100}")) {
                return "\u539f\u8ba2\u5355\u8bb0\u5f55\u5f02\u5e38";
            }
            // The body is the saved action, not the requested one, plus the requestId, so a
            // repeated POST resends the identical payload. The copy made through toString leaves
            // pending unchanged.
            JSONObject first = new JSONObject(pending.getJSONObject("action").toString())
                    .put("requestId", pending.getString("requestId"));
            boolean retry = false;
            for (int poll = 0; poll <= 60; poll++) {
                if (!loginCheck.current()) return "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
                // Recomputed on each pass because orderNo is set from the accepted order before
                // the next poll.
                String method = orderNo.isEmpty() ? "POST" : "GET";
                Response response;
                try {
                    response = transport.request(method, orderNo.isEmpty() ? base : base + "/" + orderNo, token,
                            method.equals("POST") ? first.toString() : null);
                } catch (Exception transportError) {
                    return "\u8d2d\u4e70\u7ed3\u679c\u6682\u672a\u786e\u8ba4\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
                }
                // Checked again because the account may have changed while the request was in
                // flight.
                if (!loginCheck.current()) return "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
                JSONObject body;
                try {
                    body = new JSONObject(response.body);
                } catch (Exception invalidBody) {
                    return "\u8d2d\u4e70\u8fd4\u56de\u5f02\u5e38\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
                }
                // Only a POST rejected with a 4xx status other than 401 or 429, whose body code
                // equals that status and whose orderCreated is exactly Boolean false, proves that
                // no order exists. For example, 409 with {"code":409,"orderCreated":false} clears
                // the receipt, but an orderCreated of the string "false" keeps it.
                if (response.status >= 400) {
                    if (!method.equals("POST") || response.status >= 500 || response.status == 401
                            || response.status == 429 || body.optInt("code", -1) != response.status
                            || !body.has("orderCreated") || !Boolean.FALSE.equals(body.get("orderCreated"))) {
                        return "\u8d2d\u4e70\u7ed3\u679c\u6682\u672a\u786e\u8ba4\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
                    }
                    if (!preferences.edit().remove(key).commit()) return "\u8d2d\u4e70\u51ed\u8bc1\u6e05\u7406\u5931\u8d25";
                    // The server message is returned unless this was a stale receipt for another
                    // item on attempt 0; in that case the loop retries.
                    if (!hadPending || sameAction || attempt != 0) {
                        return body.optString("message", "\u4ee3\u91d1\u5238\u8d2d\u4e70\u672a\u63d0\u4ea4");
                    }
                    retry = true;
                    break;
                }
                String acceptedOrderNo;
                String status;
                boolean saved;
                try {
                    // Success requires HTTP 200 and a body code of 0; anything else falls to the
                    // catch and keeps the receipt.
                    if (response.status != 200 || body.optInt("code", -1) != 0) {
                        throw new IllegalArgumentException("Voucher response");
                    }
                    JSONObject data = body.getJSONObject("data");
                    acceptedOrderNo = data.getString("orderNo");
                    status = data.getString("status");
                    // When an order number is already stored, the response must name the same
                    // order.
                    if (!acceptedOrderNo.matches("[A-Za-z0-9_-]{1,100}")
                            || !orderNo.isEmpty() && !orderNo.equals(acceptedOrderNo)) {
                        throw new IllegalArgumentException("Voucher order");
                    }
                    // The response must echo this account, this receipt's requestId and the server
                    // id derived from server, or the order is not accepted as this purchase.
                    if (!accountId.equals(data.getString("accountId"))
                            || !pending.getString("requestId").equals(data.getString("requestId"))
                            || RealmDirectory.responseServerId(data) != RealmDirectory.serverIdForApi(server)) {
                        throw new IllegalArgumentException("Voucher order identity");
                    }
                    // The order number is saved before its status is acted on, so after a crash
                    // the next call queries it by GET instead of POSTing again.
                    pending.put("orderNo", acceptedOrderNo);
                    saved = preferences.edit().putString(key, pending.toString()).commit();
                } catch (Exception invalidOrder) {
                    return "\u8ba2\u5355\u72b6\u6001\u65e0\u6cd5\u786e\u8ba4\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
                }
                if (!saved) return "\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u51ed\u8bc1\u4fdd\u7559";
                if ("DELIVERED".equals(status)) {
                    if (!preferences.edit().remove(key).commit()) {
                        return "\u5df2\u5230\u8d26\uff0c\u672c\u673a\u51ed\u8bc1\u6e05\u7406\u5931\u8d25";
                    }
                    // A delivered order for a receipt created in this call, for the same item, or
                    // found on attempt 1 ends with an empty string.
                    if (!hadPending || sameAction || attempt != 0) return "";
                    retry = true;
                    break;
                }
                // PAID, DELIVERING and DELIVERY_RETRY are polled again while polls and time
                // remain. Any other unsettled status, or running out of polls or time, returns a
                // message and keeps the receipt.
                if (!"CLOSED".equals(status) && !"REFUNDED".equals(status)) {
                    if (("PAID".equals(status) || "DELIVERING".equals(status) || "DELIVERY_RETRY".equals(status))
                            && poll != 60 && System.nanoTime() < deadline) {
                        try {
                            Thread.sleep(300);
                            // From now on the loop sends GET for the accepted order.
                            orderNo = acceptedOrderNo;
                            continue;
                        } catch (InterruptedException interrupted) {
                            // The interrupt flag is restored so the caller can still see the
                            // interruption.
                            Thread.currentThread().interrupt();
                            return "\u8d2d\u4e70\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u539f\u51ed\u8bc1\u4fdd\u7559";
                        }
                    }
                    return "\u8ba2\u5355\u5904\u7406\u4e2d\uff0c\u81ea\u52a8\u53d1\u8d27\u786e\u8ba4\u540e\u53ef\u7ee7\u7eed\u8d2d\u4e70";
                }
                if (!preferences.edit().remove(key).commit()) return "\u8ba2\u5355\u51ed\u8bc1\u6e05\u7406\u5931\u8d25";
                // Unlike the DELIVERED case, sameAction is not checked here. A stored receipt on
                // attempt 0 always retries, so even the same item gets a new requestId and a new
                // POST.
                if (!hadPending || attempt != 0) return "";
                retry = true;
                break;
            }
            if (!retry) {
                return "\u8d2d\u4e70\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u539f\u51ed\u8bc1\u4fdd\u7559";
            }
        }
        return "\u8d2d\u4e70\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u539f\u51ed\u8bc1\u4fdd\u7559";
    }

    /**
     * Sends a single request per call and does not poll. payType 1 and 7 are refused before any
     * storage access. retryWithNew allows one recursive call, with the flag false, after a stale
     * receipt for a different item is settled, so recursion goes at most one level deep.
     */
    private static String run(Context context, String server, String accountId, String token,
                              JSONObject requestedAction, Transport transport, LoginCheck loginCheck,
                              boolean retryWithNew) throws Exception {
        RealmDirectory.serverIdForApi(server);
        JSONObject action = action(requestedAction);
        if (action.getInt("payType") == 1) return RECHARGE_UNCONFIGURED;
        if (action.getInt("payType") == 7) return VOUCHER_TOPUP_BLOCKED;
        SharedPreferences preferences = context.getSharedPreferences("voucher_pending_v1", Context.MODE_PRIVATE);
        String key = scope(server, accountId);
        // Checked before the stored receipt is read.
        if (!loginCheck.current()) return "\u8d26\u53f7\u5df2\u5207\u6362\uFF0C\u8bf7\u91cd\u65b0\u786e\u8ba4\u5546\u54c1";
        String pendingText = preferences.getString(key, null);
        JSONObject pending;
        boolean sameAction;
        try {
            if (pendingText == null) {
                pending = new JSONObject().put("action", action)
                        .put("requestId", UUID.randomUUID().toString());
                // This is the same write-before-send rule as in the polling run; if the commit
                // fails, nothing is submitted.
                if (!preferences.edit().putString(key, pending.toString()).commit()) {
                    return "\u65e0\u6cd5\u4fdd\u5b58\u8d2d\u4e70\u51ed\u8bc1\uFF0C\u672c\u6b21\u672a\u63d0\u4ea4\uFF0C\u8bf7\u68c0\u67e5\u624b\u673a\u5b58\u50a8\u7a7a\u95f4";
                }
                sameAction = true;
            } else {
                pending = new JSONObject(pendingText);
                JSONObject saved = action(pending.getJSONObject("action"));
                String savedRequestId = pending.getString("requestId");
                if (!UUID.fromString(savedRequestId).toString().equals(savedRequestId)) {
                    throw new IllegalArgumentException("Voucher receipt");
                }
                // A stored receipt with payType 1 or 7 returns the matching message plus a suffix.
                // Nothing is sent and the receipt stays stored.
                if (saved.getInt("payType") == 1) return RECHARGE_UNCONFIGURED
                        + "\uFF1B\u539F\u8D2D\u4E70\u51ED\u8BC1\u4FDD\u7559\uFF0C\u8BF7\u6838\u5BF9";

                if (saved.getInt("payType") == 7) return VOUCHER_TOPUP_BLOCKED
                        + "\uFF1B\u539F\u8D2D\u4E70\u51ED\u8BC1\u4FDD\u7559\uFF0C\u8BF7\u6838\u5BF9";
                sameAction = sameAction(saved, action);
            }
        } catch (Exception invalidCredential) {
            // Any malformed stored receipt stops the call without removing it and without starting
            // a new purchase.
            return "\u672c\u673a\u6709\u5f85\u786e\u8ba4\u8d2d\u4e70\u8bb0\u5f55\uFF0C\u8BF7\u8054\u7CFB\u7BA1\u7406\u5458\u6838\u5BF9\uFF1B\u672A\u63D0\u4EA4\u65B0\u8D2D\u4E70";
        }
        if (!loginCheck.current()) return "\u8d26\u53f7\u5df2\u5207\u6362\uFF0C\u539f\u8d2d\u4e70\u8bb0\u5f55\u4fdd\u7559\uFF0C\u91cd\u65b0\u767b\u5f55\u539f\u8d26\u53f7\u540e\u6838\u5bf9";
        String base = server + "/api/commerce/player/client-voucher";
        String orderNo = pending.optString("orderNo", "");
        if (!orderNo.isEmpty() && !orderNo.matches("[A-Za-z0-9_-]{1,100}")) {
            return "\u539f\u8ba2\u5355\u8bb0\u5f55\u5f02\u5e38\uFF0C\u8BF7\u8054\u7CFB\u7BA1\u7406\u5458\u6838\u5BF9";
        }
        // The call sends a POST if no order was accepted yet, and otherwise a GET that checks the
        // stored order.
        String method = orderNo.isEmpty() ? "POST" : "GET";
        JSONObject first = new JSONObject(pending.getJSONObject("action").toString())
                .put("requestId", pending.getString("requestId"));
        Response response;
        try {
            response = transport.request(method, orderNo.isEmpty() ? base : base + "/" + orderNo, token,
                    method.equals("POST") ? first.toString() : null);
        } catch (Exception transportError) {
            return "\u8d2d\u4e70\u7ed3\u679c\u6682\u672a\u786e\u8ba4\uFF0C\u539F\u51ed\u8bc1\u5DF2\u4FDD\u7559\uFF1B\u8BF7\u7A0D\u540E\u518D\u70B9\u539F\u5546\u54C1\u6838\u5BF9\uFF0C\u52FF\u91CD\u590D\u8D2D\u4E70";
        }
        if (!loginCheck.current()) return "\u8d26\u53f7\u5df2\u5207\u6362\uFF0C\u539F\u8d2d\u4e70\u8bb0\u5f55\u4fdd\u7559\uFF0C\u91cd\u65b0\u767b\u5f55\u539f\u8d26\u53f7\u540e\u6838\u5bf9";
        JSONObject body;
        try {
            body = new JSONObject(response.body);
        } catch (Exception invalidBody) {
            return "\u8d2d\u4e70\u8fd4\u56de\u5185\u5bb9\u5f02\u5e38\uFF0C\u539F\u51ED\u8BC1\u4FDD\u7559\uFF0C\u8BF7\u7A0D\u540E\u6838\u5BF9\u539F\u8BA2\u5355";
        }
        if (response.status >= 400) {
            // This is the same no-order proof as in the polling run; only then is the receipt
            // removed.
            if (method.equals("POST") && response.status < 500 && response.status != 401 && response.status != 429
                    && body.optInt("code", -1) == response.status && body.has("orderCreated")
                    && Boolean.FALSE.equals(body.get("orderCreated"))) {
                if (!preferences.edit().remove(key).commit()) return "\u672a\u5efa\u5355\uFF0C\u4f46\u672c\u673a\u51ed\u8bc1\u6e05\u7406\u5931\u8d25\uFF0C\u8BF7\u7A0D\u540E\u6838\u5BF9";
                String message = body.optString("message", "\u4ee3\u91d1\u5238\u8d2d\u4e70\u672a\u63d0\u4ea4\uFF0C\u8BF7\u6838\u5BF9\u5546\u54C1\u6216\u5145\u503C\u4F59\u989D");
                // The hint is appended only when the server message contains that fixed text.
                if (message.contains("\u4ee3\u91d1\u5238\u4e0d\u8db3")) {
                    message += "\uFF1B\u8BF7\u5148\u5145\u503C\u4EE3\u91D1\u5238";
                }
                // The receipt was just removed, so the nested call stores a fresh one for the
                // requested item.
                if (!sameAction && retryWithNew) return run(context, server, accountId, token, action,
                        transport, loginCheck, false);
                return sameAction ? message : "\u539F\u8D2D\u4E70\u672A\u5EFA\u5355\uFF1B\u8BF7\u91CD\u65B0\u786E\u8BA4\u65B0\u5546\u54C1";
            }
            // 401 gets its own message, and the receipt is kept.
            if (response.status == 401) {
                return "\u767b\u5f55\u5df2\u5931\u6548\uFF0C\u539F\u8d2d\u4e70\u51ED\u8bc1\u4fdd\u7559\uFF1B\u8BF7\u91CD\u767B\u540E\u6838\u5BF9";
            }
            return "\u539f\u8d2d\u4e70\u5c1a\u672a\u786e\u8ba4\uFF0C\u51ED\u8BC1\u4FDD\u7559\uFF0C\u8BF7\u7A0D\u540E\u6838\u5BF9\u539F\u8BA2\u5355";
        }
        try {
            // These are the same acceptance and identity checks as in the polling run.
            if (response.status != 200 || body.optInt("code", -1) != 0) {
                throw new IllegalArgumentException("Voucher response");
            }
            JSONObject data = body.getJSONObject("data");
            String acceptedOrderNo = data.getString("orderNo");
            String status = data.getString("status");
            if (!acceptedOrderNo.matches("[A-Za-z0-9_-]{1,100}")
                    || !orderNo.isEmpty() && !orderNo.equals(acceptedOrderNo)) {
                throw new IllegalArgumentException("Voucher order");
            }
            if (!accountId.equals(data.getString("accountId"))
                    || !pending.getString("requestId").equals(data.getString("requestId"))
                    || RealmDirectory.responseServerId(data) != RealmDirectory.serverIdForApi(server)) {
                throw new IllegalArgumentException("Voucher order identity");
            }
            pending.put("orderNo", acceptedOrderNo);
            // As in the polling run, the order number is persisted before its status decides what
            // happens next.
            if (!preferences.edit().putString(key, pending.toString()).commit()) {
                return "\u8ba2\u5355\u5df2\u53d7\u7406\u4f46\u672c\u673a\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uFF0C\u539F\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559\uFF0C\u8BF7\u7a0d\u540e\u6838\u5BF9";
            }
            if ("DELIVERED".equals(status)) {
                if (!preferences.edit().remove(key).commit()) {
                    return "\u539f\u8ba2\u5355\u5df2\u5230\u8d26\uff0c\u672c\u673a\u51ed\u8bc1\u6e05\u7406\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u6838\u5bf9";
                }
                if (!sameAction && retryWithNew) return run(context, server, accountId, token, action,
                        transport, loginCheck, false);
                return sameAction ? "\u4ee3\u91d1\u5238\u8d2d\u4e70\u6210\u529f\uFF0C\u9053\u5177\u5DF2\u5230\u8D26"
                        : "\u539F\u8BA2\u5355\u5DF2\u5230\u8D26\uFF0C\u8BF7\u91CD\u65B0\u786E\u8BA4\u65B0\u5546\u54C1";
            }
            // Any status other than DELIVERED, CLOSED or REFUNDED returns a message and keeps the
            // receipt; this overload does not poll.
            if (!"CLOSED".equals(status) && !"REFUNDED".equals(status)) {
                return "\u539f\u8ba2\u5355\u5904\u7406\u4e2d\uff0c\u5c1a\u672a\u786e\u8ba4\u5230\u8d26\uff1b\u8bf7\u7a0d\u540e\u518d\u70b9\u539f\u5546\u54c1\u67e5\u8be2\uff0c\u4e0d\u4f1a\u53d1\u8d77\u65b0\u8d2d\u4e70";
            }
            // CLOSED and REFUNDED remove the receipt. Then either the requested item is retried
            // once, or a message built from the status is returned.
            if (!preferences.edit().remove(key).commit()) {
                return "\u539f\u8ba2\u5355\u5df2\u7ed3\u675f\uff0c\u4f46\u672c\u673a\u51ed\u8bc1\u6e05\u7406\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u6838\u5bf9";
            }
            if (!sameAction && retryWithNew) return run(context, server, accountId, token, action,
                    transport, loginCheck, false);
            // The message picks one of two fragments depending on whether the status was CLOSED or
            // REFUNDED.
            return "\u539F\u8BA2\u5355\u5DF2"
                    + ("CLOSED".equals(status) ? "\u5173\u95ed" : "\u9000\u6B3E")
                    + "\uFF1B\u8BF7\u91CD\u65B0\u786E\u8BA4\u8D2D\u4E70\uFF0C\u672C\u6B21\u672A\u521B\u5EFA\u65B0\u8BA2\u5355";
        } catch (Exception invalidOrder) {
            // Any failed check or missing field in the response ends here, and the receipt with
            // any saved order number is kept.
            return "\u8ba2\u5355\u72b6\u6001\u65e0\u6cd5\u786e\u8ba4\uFF0C\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559\uFF0C\u8BF7\u7A0D\u540E\u6838\u5BF9";
        }
    }
}
