/*
 * Tests RealmDirectory's built-in realm table, its refusal of unknown servers, hosts and origins,
 * and how it handles a downloaded directory and an on-disk cache. The last test serves an envelope
 * from the process-wide GameServerStub. It reruns configure after resetting the private started
 * flag through reflection, waits for the named worker thread, and reads the private cacheBlocked
 * flag the same way. Download counts are compared before and after because earlier tests may
 * already have used the same server.
 */
package com.velritia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.velritia.stub.GameServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealmDirectoryTest {
    private static final String ORIGIN = "https://203.0.113.10";

    @Test
    public void builtInRoutesAnswerLookups() throws Exception {
        assertEquals(ORIGIN, RealmDirectory.apiBase(ORIGIN, 1));
        assertEquals(ORIGIN + "/test2", RealmDirectory.apiBase(ORIGIN, 2));
        assertEquals("wss://203.0.113.10/game-ws-3", RealmDirectory.socket(ORIGIN, 3));
        // Hosts are trimmed and matched together with their port: 19091 gives server 2, and 19092
        // resolves to the /test3 API and the game-ws-3 socket, while 19093 or a missing port is
        // refused below.
        assertEquals(2, RealmDirectory.serverIdForHost("  203.0.113.10:19091 "));
        assertArrayEquals(new String[] {ORIGIN + "/test3", "wss://203.0.113.10/game-ws-3"},
                RealmDirectory.resolveRoute("\t203.0.113.10:19092"));
        assertEquals(1, RealmDirectory.serverIdForApi(ORIGIN));
        assertTrue(RealmDirectory.isApiAllowed(ORIGIN + "/test2"));
        assertFalse(RealmDirectory.isApiAllowed(ORIGIN + "/test4"));
        RealmDirectory.requireBillingApi(ORIGIN, ORIGIN + "/test3");
        // selectedHost trims the surrounding whitespace and lowercases the host.
        assertEquals("realm.example:19091", ServerRoutes.selectedHost(" Realm.EXAMPLE:19091\n"));
    }

    @Test
    public void unknownServersHostsAndOriginsAreRefused() {
        for (Callable<?> call : new Callable<?>[] {
                () -> RealmDirectory.apiBase(ORIGIN, 4),
                () -> RealmDirectory.socket("https://203.0.113.11", 1),
                () -> RealmDirectory.serverIdForHost("203.0.113.10:19093"),
                () -> RealmDirectory.serverIdForHost("203.0.113.10"),
                () -> RealmDirectory.resolveRoute("wss://203.0.113.10:19091/game-ws"),
                () -> RealmDirectory.serverIdForApi(ORIGIN + "/"),
                () -> { RealmDirectory.requireBillingApi(ORIGIN + ":443", ORIGIN); return null; }}) {
            try {
                call.call();
                fail("accepted");
            } catch (Exception expected) {
                // Every refusal must be an IllegalArgumentException; any other exception fails
                // this assertion.
                assertTrue(expected instanceof IllegalArgumentException);
            }
        }
    }

    @Test
    public void unsignedDirectoryAndUnmarkedCacheAreRejected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameServerStub server = GameServerStub.start();
        long now = System.currentTimeMillis() / 1000L;
        // The envelope offers a server 4 beyond the built-in ones; its signature is expected not
        // to verify, so server 4 must stay unavailable.
        JSONObject realm = new JSONObject().put("serverId", 4).put("name", "S4").put("host", "203.0.113.10:19093")
                .put("apiPath", "/test4").put("socketPath", "/game-ws-4");
        JSONObject payload = new JSONObject().put("schema", 1).put("audience", "doupo-formal").put("revision", 1)
                .put("issuedAt", now).put("expiresAt", now + 3600).put("origin", ORIGIN)
                .put("realms", new JSONArray().put(realm));
        String envelope = new JSONObject()
                .put("payload", Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)))
                .put("signature", Base64.getEncoder().encodeToString(new byte[384])).toString();
        server.serve("/download/realm-directory-v1.json", envelope);

        int fetches = fetches(server);
        configure(app);
        // Exactly one download happens per configure run.
        assertEquals(fetches + 1, fetches(server));
        assertFalse(RealmDirectory.isApiAllowed(ORIGIN + "/test4"));
        assertEquals(ORIGIN + "/test2", RealmDirectory.apiBase(ORIGIN, 2));
        // The rejected download alone leaves cacheBlocked false; only the cache file written next
        // sets it.
        assertFalse(flag("cacheBlocked"));

        File cache = new File(app.getNoBackupFilesDir(), "doupo-realms-v1");
        cache.mkdirs();
        // Writes the same envelope straight into doupo-realms-v1/directory.json under the
        // no-backup directory, outside RealmDirectory. The next configure is expected to block
        // that cache while the built-in route for server 2 keeps working.
        try (FileOutputStream output = new FileOutputStream(new File(cache, "directory.json"))) {
            output.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        configure(app);
        assertTrue(flag("cacheBlocked"));
        assertEquals(ORIGIN + "/test2", RealmDirectory.apiBase(ORIGIN, 2));
    }

    private static int fetches(GameServerStub server) {
        int count = 0;
        for (String request : server.requests()) {
            if (request.equals("GET /download/realm-directory-v1.json")) count++;
        }
        return count;
    }

    /** Runs configure as a fresh process would, and waits for its worker. */
    private static void configure(Application app) throws Exception {
        Field started = RealmDirectory.class.getDeclaredField("started");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
        RealmDirectory.configure(app);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each live thread named doupo-realm-directory is joined for up to 20 seconds; a
            // worker that has already ended is not listed and is skipped.
            if (thread.getName().equals("doupo-realm-directory")) thread.join(20_000);
        }
    }

    private static boolean flag(String name) throws Exception {
        Field field = RealmDirectory.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(null);
    }
}
