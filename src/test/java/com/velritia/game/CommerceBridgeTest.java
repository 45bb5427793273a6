/*
 * Runs CommerceBridge against a local game server stub. setUp configures the runtime, starts the
 * stub with delivery on, points the loginApi meta-data at the stub and reloads SdkConfig. signIn
 * can then create an account, log it in and make it the realm session. The tests cover a refused
 * purchase, a delivered one, replay of a stored receipt, a session change during status polling,
 * and input refused before any request. Receipts are read from the voucher_pending_v1 preferences
 * under VoucherPurchase.scope(API, userId).
 */
package com.velritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import com.velritia.game.account.ServerAccountProvider;
import com.velritia.stub.GameServerStub;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommerceBridgeTest {
    /**
     * Realm API base; polled matches its /test2 path in the request lines.
     */
    private static final String API = "https://203.0.113.10/test2";
    /**
     * A well-formed action; the refusal test breaks it by dropping heroIdx or by making resourceId
     * fractional.
     */
    private static final String ACTION = "{\"payType\":3,\"resourceId\":1001,\"activityId\":0,\"heroIdx\":0}";
    /**
     * The message buyWithVoucher must return when the session changes before delivery.
     */
    private static final String SWITCHED = "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u539f\u8d2d\u4e70\u51ed\u8bc1\u4fdd\u7559";
    /**
     * Counter shared by all tests in the class, so each signed-in account gets a new name.
     */
    private static int accounts;

    private Application app;
    private GameServerStub server;
    private SharedPreferences receipts;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FirstEntryRuntime.configure(app);
        server = GameServerStub.start();
        server.setDeliver(true);
        // Rewrites the loginApi meta-data to the stub's port before SdkConfig.init reads it; init
        // reads the manifest again on each call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("loginApi", "http://127.0.0.1:" + server.port() + "/api/login");
        SdkConfig.init(app);
        // Pending purchase receipts are inspected directly from these preferences.
        receipts = app.getSharedPreferences("voucher_pending_v1", 0);
    }

    /** Adds an account to the server, signs it in and makes it the realm's session; returns its userId. */
    private String signIn() {
        String name = "buyer" + (++accounts);
        String userId = server.addAccount(name, "secret12");
        // A real login through the stub, so the token is one the server accepts.
        token = new ServerAccountProvider(app).login(name, "secret12").token;
        CommerceBridge.setSession(API, userId, token);
        return userId;
    }

    @Test
    public void unpaidPurchaseReturnsServerMessageAndLeavesNoReceipt() throws Exception {
        String userId = signIn();
        // Without vouchers the server's message must come back as the result, leaving no order and
        // no receipt.
        assertEquals("Not enough vouchers", CommerceBridge.buyWithVoucher(API, ACTION));
        assertFalse(receipts.contains(VoucherPurchase.scope(API, userId)));
        assertTrue(server.orders(userId).isEmpty());
    }

    @Test
    public void grantedVoucherIsDeliveredOnce() throws Exception {
        String userId = signIn();
        server.grantVouchers(userId, 1);
        // An empty string means success, and the receipt must be cleared after delivery.
        assertEquals("", CommerceBridge.buyWithVoucher(API, ACTION));
        List<JSONObject> orders = server.orders(userId);
        assertEquals(1, orders.size());
        assertEquals("DELIVERED", orders.get(0).getString("status"));
        // The delivered order must carry serverId 2.
        assertEquals(2, orders.get(0).getInt("serverId"));
        assertFalse(receipts.contains(VoucherPurchase.scope(API, userId)));
    }

    @Test
    public void pendingReceiptIsReplayedWithItsOwnRequestId() throws Exception {
        String userId = signIn();
        server.grantVouchers(userId, 5);
        String requestId = UUID.randomUUID().toString();
        // Seeds a stored receipt with its own requestId. The purchase must resend that id, and
        // despite five vouchers only one order may exist.
        receipts.edit().putString(VoucherPurchase.scope(API, userId), new JSONObject()
                .put("action", new JSONObject(ACTION)).put("requestId", requestId).toString()).commit();

        assertEquals("", CommerceBridge.buyWithVoucher(API, ACTION));
        List<JSONObject> orders = server.orders(userId);
        assertEquals(1, orders.size());
        assertEquals(requestId, orders.get(0).getString("requestId"));
    }

    @Test
    public void sessionChangeWhilePollingKeepsReceipt() throws Exception {
        String userId = signIn();
        server.grantVouchers(userId, 1);
        server.setDeliver(false);
        String key = VoucherPurchase.scope(API, userId);

        // Delivery is off, so the purchase keeps polling. Replacing the session mid-poll must end
        // it with the switched message and keep the receipt.
        assertEquals(SWITCHED, buyWhilePolling(new Runnable() {
            public void run() { CommerceBridge.setSession(API, "99999", "other-token"); }
        }));
        assertTrue(receipts.contains(key));

        // The kept receipt must now hold the order number from the first attempt.
        assertTrue(new JSONObject(receipts.getString(key, "")).has("orderNo"));
        CommerceBridge.setSession(API, userId, token);
        // Dropping the realm's session mid-poll must end the purchase in the same way.
        assertEquals(SWITCHED, buyWhilePolling(new Runnable() {
            public void run() { CommerceBridge.invalidateRealmRoute(API); }
        }));
        assertTrue(receipts.contains(key));

        server.setDeliver(true);
        // With delivery on and the original session restored, the receipt completes the same
        // order: one order in total and no receipt left.
        CommerceBridge.setSession(API, userId, token);
        assertEquals("", CommerceBridge.buyWithVoucher(API, ACTION));
        assertFalse(receipts.contains(key));
        assertEquals(1, server.orders(userId).size());
    }

    /**
     * Starts the purchase on another thread and waits up to 10 seconds for its first status poll.
     * It then applies the change and waits up to 10 more seconds for the result.
     */
    private String buyWhilePolling(Runnable change) throws Exception {
        // Only requests after this index count as polls of this purchase.
        int seen = server.requests().size();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> result = executor.submit(new Callable<String>() {
            public String call() throws Exception { return CommerceBridge.buyWithVoucher(API, ACTION); }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (!polled(seen) && System.currentTimeMillis() < deadline) Thread.sleep(50);
        change.run();
        try {
            // The executor is shut down whether or not the result arrives in time.
            return result.get(10, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    private boolean polled(int seen) {
        List<String> requests = server.requests();
        for (String request : requests.subList(seen, requests.size())) {
            // A voucher status GET on the test2 realm marks the polling phase.
            if (request.startsWith("GET /test2/api/commerce/player/client-voucher/")) return true;
        }
        return false;
    }

    @Test
    public void badRealmOrActionIsRefusedBeforeAnyRequest() throws Exception {
        signIn();
        int seen = server.requests().size();
        // Even with a session set, the test9 realm must be refused with IllegalArgumentException,
        // as must an action without heroIdx and one with a fractional resourceId.
        CommerceBridge.setSession("https://203.0.113.10/test9", "10001", "token");
        for (String[] call : new String[][] {
                {"https://203.0.113.10/test9", ACTION},
                {API, "{\"payType\":3,\"resourceId\":1001,\"activityId\":0}"},
                {API, "{\"payType\":3,\"resourceId\":1001.5,\"activityId\":0,\"heroIdx\":0}"}}) {
            try {
                CommerceBridge.buyWithVoucher(call[0], call[1]);
                fail(call[0] + " " + call[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A realm with no session must fail with IllegalStateException instead.
        try {
            CommerceBridge.buyWithVoucher("https://203.0.113.10/test3", ACTION);
            fail("no session");
        } catch (IllegalStateException expected) {
        }
        // None of these calls may reach the server.
        assertEquals(seen, server.requests().size());
    }
}
