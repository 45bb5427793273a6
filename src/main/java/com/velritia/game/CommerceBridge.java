/*
 * Lets Unity buy with vouchers for the realm whose session it set. setSession stores the account
 * id and token per realm API base in a shared map, and buyWithVoucher looks that entry up. It then
 * hands VoucherPurchase the application, the session, the parsed action, an HTTPS transport built
 * on send, and a login check. The check compares the map's current entry with the array captured
 * at the start, by identity, so a later setSession for that realm or invalidateRealmRoute turns it
 * false even when the values are equal. All map access goes through synchronized methods.
 */
package com.velritia.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Unity's entry to voucher purchases. Unity sets the session (realm API base, game account, login
 * token) after entering a realm; a purchase stays valid only while that same session is set.
 */
public final class CommerceBridge {
    /**
     * Keyed by realm API base; each value is {accountId, token} and is replaced whole on every
     * setSession, so the array's identity marks one session.
     */
    private static final Map<String, String[]> SESSIONS = new HashMap<String, String[]>();

    private CommerceBridge() {}

    public static synchronized void setSession(String apiBase, String accountId, String token) {
        SESSIONS.put(apiBase, new String[] {accountId, token});
    }

    /**
     * Package-private; removing the entry makes the login check of any purchase running under it
     * fail.
     */
    static synchronized void invalidateRealmRoute(String apiBase) {
        SESSIONS.remove(apiBase);
    }

    private static synchronized String[] session(String apiBase) {
        return SESSIONS.get(apiBase);
    }

    public static String buyWithVoucher(final String apiBase, String actionJson) throws Exception {
        final String[] session = session(apiBase);
        // Thrown before the action JSON is parsed or any request is made, so a realm without a
        // session never reaches the network.
        if (session == null) throw new IllegalStateException("No game session for this realm");
        return VoucherPurchase.run(FirstEntryRuntime.application, apiBase, session[0], session[1],
                new JSONObject(actionJson),
                new VoucherPurchase.Transport() {
                    @Override
                    public VoucherPurchase.Response request(String method, String url, String authorization,
                                                            String jsonBody) throws Exception {
                        return send(method, url, authorization, jsonBody);
                    }
                },
                new VoucherPurchase.LoginCheck() {
                    @Override
                    public boolean current() {
                        // Reference comparison: a new setSession with identical strings still
                        // stores a new array, so it counts as a change.
                        return session(apiBase) == session;
                    }
                });
    }

    private static VoucherPurchase.Response send(String method, String url, String token, String jsonBody)
            throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so a 3xx comes back as its own status and the bearer
            // token goes only to the given URL.
            connection.setInstanceFollowRedirects(false);
            // Connecting and reading are each capped at five seconds.
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            // A null body means a request without one, such as a GET; only then are output and the
            // JSON content type skipped.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Error responses carry their body on the error stream, which may be absent.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream stream = input) {
                    byte[] buffer = new byte[4096];
                    // Copies the whole body in 4096-byte chunks until the stream ends.
                    for (int read; (read = stream.read(buffer)) != -1; ) body.write(buffer, 0, read);
                }
            }
            // When there is no error stream, the body is an empty string, not null.
            return new VoucherPurchase.Response(status, new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect();
        }
    }
}
