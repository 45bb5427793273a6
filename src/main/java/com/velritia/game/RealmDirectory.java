/*
 * Keeps the table of game realms the client may reach, each with a server number, game host, API
 * base URL and socket URL, starting from three built-in realms and extending it with a signed
 * directory. configure starts a single background thread that first reloads a cached directory and
 * then downloads a fresh one. Both go through verify, which checks size, strict JSON syntax, an
 * RSA signature over a domain prefix plus payload, the lifetime and every realm entry. accept then
 * applies a rollback rule under LOCK against a stored revision and digest, persisting downloaded
 * directories before they become current. Lookups read the volatile current snapshot and use the
 * built-in routes whenever it is absent or outside its time window.
 */
package com.velritia.game;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealmDirectory {
    /**
     * Every route's API base and socket URL are built from this value, and requireOrigin demands
     * an exact string match with it.
     */
    static final String ORIGIN = "https://203.0.113.10";
    static final String SOURCE = ORIGIN + "/download/realm-directory-v1.json";
    /**
     * One bound, 131072 bytes, shared by the envelope length, the decoded payload, the download
     * body and the cached envelope read.
     */
    private static final int MAX_BYTES = 128 * 1024;
    // Domain separator prepended to the payload before signature verification.
    private static final byte[] DOMAIN =
            "DOUPO-REALM-DIRECTORY-V1\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Serialises changes to the high-water mark, cacheBlocked, current and the cache files between
     * loadCache and accept.
     */
    private static final Object LOCK = new Object();
    /**
     * Makes configure effective once per process; later calls return at once.
     */
    private static final AtomicBoolean started = new AtomicBoolean();
    /**
     * Built-in routes used when no usable signed directory is current; verify also copies them
     * into every signed snapshot.
     */
    private static final Snapshot FALLBACK = fallback();
    /**
     * Null until a directory is accepted; active() reads it once per lookup so a concurrent swap
     * cannot mix two snapshots.
     */
    private static volatile Snapshot current;
    /**
     * High-water mark: the highest accepted revision and its payload digest, 0 and empty until a
     * mark is loaded or accepted.
     */
    private static volatile long highestRevision;
    private static volatile String highestDigest = "";
    /**
     * Once set, accept rejects every directory for the rest of the process, including the fresh
     * download.
     */
    private static volatile boolean cacheBlocked;

    private RealmDirectory() {}

    public static void configure(final Context context) {
        // A null context returns without consuming the started flag, so a later call with a real
        // context still runs.
        if (context == null || !started.compareAndSet(false, true)) return;
        final Context application = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache is checked against the time taken here; the download takes a new time
                // because connecting and reading can take many seconds.
                long now = System.currentTimeMillis() / 1000L;
                // Cache failures are swallowed so the download still runs, but if loadCache set
                // cacheBlocked the download is then refused by accept.
                try { loadCache(application, now); } catch (Exception ignored) {}
                try {
                    accept(application, fetch(), System.currentTimeMillis() / 1000L, true);
                } catch (Exception ignored) {}
            }
        }, "doupo-realm-directory");
        // Daemon, so this thread cannot keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The origin must equal ORIGIN exactly; lookups go through active(), so after expiry only
     * server numbers 1 to 3 resolve.
     */
    static String apiBase(String origin, int serverId) {
        requireOrigin(origin);
        Route route = active().byId.get(serverId);
        if (route == null) throw invalid("Unknown server");
        return route.apiBase;
    }

    static String socket(String origin, int serverId) {
        requireOrigin(origin);
        Route route = active().byId.get(serverId);
        if (route == null) throw invalid("Unknown server");
        return route.socket;
    }

    /**
     * The key is whatever ServerRoutes.selectedHost returns, matched exactly against the host:port
     * strings of the routes.
     */
    static int serverIdForHost(String host) throws Exception {
        Route route = active().byHost.get(ServerRoutes.selectedHost(host));
        if (route == null) throw invalid("Selected realm is not authorized");
        return route.serverId;
    }

    /**
     * Returns a two-element array holding the API base first and the socket URL second.
     */
    static String[] resolveRoute(String host) throws Exception {
        Route route = active().byHost.get(ServerRoutes.selectedHost(host));
        if (route == null) throw invalid("Selected realm is not authorized");
        return new String[]{route.apiBase, route.socket};
    }

    /**
     * Exact string lookup, for example ORIGIN + "/test2" maps to server 2; any other spelling
     * throws.
     */
    static int serverIdForApi(String apiBase) {
        Route route = active().byApi.get(apiBase);
        if (route == null) throw invalid("Billing realm is not authorized");
        return route.serverId;
    }

    /**
     * Only JSON Integer or Long values pass integer(), so 2.0 or "2" is rejected; the range check
     * makes the int cast lossless.
     */
    static int responseServerId(JSONObject response) throws Exception {
        long value = integer(response, "serverId");
        if (value < 1L || value > 1_000_000L) throw invalid("Invalid billing response server number");
        return (int) value;
    }

    static void requireBillingApi(String origin, String apiBase) {
        requireOrigin(origin);
        // Called only for its exception; the returned server number is dropped.
        serverIdForApi(apiBase);
    }

    /**
     * Unlike the other lookups this returns false on null or unknown input instead of throwing,
     * and checks no origin.
     */
    static boolean isApiAllowed(String apiBase) {
        return apiBase != null && active().byApi.containsKey(apiBase);
    }

    /**
     * A snapshot is used from 300 seconds before issuedAt up to but excluding expiresAt; with
     * issuedAt 1000 and expiresAt 2000 it serves from 700 to 1999. Outside that window the whole
     * snapshot is replaced by FALLBACK, not merged.
     */
    private static Snapshot active() {
        Snapshot snapshot = current;
        long now = System.currentTimeMillis() / 1000L;
        if (snapshot == null || now < snapshot.issuedAt - 300L || now >= snapshot.expiresAt) {
            return FALLBACK;
        }
        return snapshot;
    }

    private static void requireOrigin(String origin) {
        if (!ORIGIN.equals(origin)) throw invalid("Invalid trusted origin");
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    private static Snapshot fallback() {
        Map<Integer, Route> routes = new LinkedHashMap<Integer, Route>();
        // Follows the same path rule verify enforces: server 1 gets API path "" and socket
        // "/game-ws", server 2 gets "/test2" and "/game-ws-2"; ports are 19089 + i, so 19090 to
        // 19092.
        for (int i = 1; i <= 3; i++) {
            routes.put(i, new Route(i, "\u8427\u708e" + i + "\u670d", "203.0.113.10:" + (19_089 + i),
                    i == 1 ? "" : "/test" + i,
                    i == 1 ? "/game-ws" : "/game-ws-" + i));
        }
        // Revision 0 with an empty digest, so any signed revision of 1 or more is newer; expiresAt
        // Long.MAX_VALUE keeps it always in window.
        return new Snapshot(0, 0, Long.MAX_VALUE, "", routes);
    }

    private static Snapshot verify(String envelope, long now) throws Exception {
        // The size is measured in UTF-8 bytes before any parsing, so oversized input never reaches
        // the parsers.
        if (envelope == null || envelope.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw invalid("Directory envelope size");
        }
        // StrictJson rejects duplicate keys, trailing data, bad numbers, unpaired surrogates and
        // nesting deeper than ten levels before JSONObject sees the text.
        new StrictJson(envelope).validate();
        JSONObject outer = new JSONObject(envelope);
        // keys() demands exactly these two fields and no others.
        keys(outer, "payload", "signature");
        // The payload is capped at MAX_BYTES and the signature at 1024 bytes, both in canonical
        // Base64.
        byte[] payload = canonicalBase64(string(outer, "payload"), MAX_BYTES);
        byte[] signature = canonicalBase64(string(outer, "signature"), 1024);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        verifier.initVerify(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(
                "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwCGcrbKGgQLK0zuTHpBJ"
                        + "h7dKMV3iOl3BhyiFo95QSGFxboqSGx79p94/U4zbL/9+LHdMS1UIu80mZ2V9d1Kl"
                        + "PmbA81KqKMS5w9RFmBRy60Ovl1xaLf+ywsYFIXNi2ggEDvXOVoqiU6qZWvp55lIQ"
                        + "ZsiS6O0fQ8RkNLWkB0xY/hRQL/zgYziIV3Vj5PuX/rKmBAYR39sQWePnt1TjNC97"
                        + "g3sZifeXjOGGPTD7Q8Bbvmtf3fAi9iEcbBttpj2OtawS63UruYzbnMpj2oyZ87al"
                        + "qtr9tGLeGV2Mxr1HemKtexbEqBicrfYyoNM5uPPb3XqNy5/AVtjKQWqH9gUX1E5k"
                        + "VIP0FpfmQ775uivqxqDJsMBzMsJo+qBtjYaL51+aRuK59Q461xVu+rWUM0sixbvZ"
                        + "lTUHR8Gn5SAdAMh1z4sGeEVt2OuLidX02iJTxSTcsNAGTRcD+fzp28CvWfk9pizH"
                        + "CsJILblRAnWLr/A7MGxHD0fXJNwqI1yfCt24KFKmZEHDAgMBAAE=", Base64.DEFAULT))));
        // The signature covers DOMAIN followed by the payload bytes, so the signer must sign that
        // same concatenation in this order.
        verifier.update(DOMAIN);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw invalid("Directory signature");

        // Strict decoding makes malformed UTF-8 in the payload throw instead of turning into
        // replacement characters.
        String payloadText = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString();
        new StrictJson(payloadText).validate();
        JSONObject value = new JSONObject(payloadText);
        keys(value, "schema", "audience", "revision", "issuedAt", "expiresAt", "origin", "realms");
        // Schema 1, the fixed audience string and this class's origin are all required.
        if (integer(value, "schema") != 1 || !"doupo-formal".equals(string(value, "audience"))
                || !ORIGIN.equals(string(value, "origin"))) {
            throw invalid("Directory audience");
        }
        long revision = integer(value, "revision");
        long issuedAt = integer(value, "issuedAt");
        long expiresAt = integer(value, "expiresAt");
        // Revision positive, issuedAt at most 300 s in the future, not yet expired, expiring after
        // issue, and lifetime at most 2,592,000 s (30 days); with now 10,000, issuedAt 10,250
        // passes but expiresAt 10,000 fails.
        if (revision <= 0 || issuedAt <= 0 || issuedAt > now + 300 || expiresAt <= now
                || expiresAt <= issuedAt || expiresAt - issuedAt > 30L * 24L * 60L * 60L) {
            throw invalid("Directory lifetime");
        }

        Object raw = value.get("realms");
        if (!(raw instanceof JSONArray)) throw invalid("Directory realms");
        JSONArray array = (JSONArray) raw;
        // Between 1 and 200 realm entries.
        if (array.length() < 1 || array.length() > 200) throw invalid("Directory realm count");
        // Starts from the built-in routes, so servers 1 to 3 stay present even when the signed
        // list leaves them out.
        Map<Integer, Route> routes = new LinkedHashMap<Integer, Route>(FALLBACK.byId);
        // These catch repeats inside the signed list only; clashes with built-in routes are caught
        // by the builtIn check and the hostOwner loop.
        Map<Integer, Boolean> seenIds = new HashMap<Integer, Boolean>();
        Map<String, Boolean> seenHosts = new HashMap<String, Boolean>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            keys(object, "serverId", "name", "host", "apiPath", "socketPath");
            long rawId = integer(object, "serverId");
            if (rawId < 1L || rawId > 1_000_000L) throw invalid("Directory server number");
            int serverId = (int) rawId;
            String name = string(object, "name");
            String host = string(object, "host");
            // Name length counts UTF-16 units, 1 to 80, with no character matched by Java's
            // \p{Cntrl}.
            if (name.length() < 1 || name.length() > 80 || !name.matches("[^\\p{Cntrl}]+")) {
                throw invalid("Directory server name");
            }
            requireHost(host);
            String apiPath = string(object, "apiPath");
            String socketPath = string(object, "socketPath");
            // Paths are fixed by the server number, e.g. server 7 must send "/test7" and
            // "/game-ws-7", so only name and host can vary.
            if (!apiPath.equals(serverId == 1 ? "" : "/test" + serverId)
                    || !socketPath.equals(serverId == 1 ? "/game-ws" : "/game-ws-" + serverId)) {
                throw invalid("Directory path");
            }
            // Map.put returns the previous value, so non-null means the number or host was already
            // seen.
            if (seenIds.put(serverId, Boolean.TRUE) != null
                    || seenHosts.put(host, Boolean.TRUE) != null) {
                throw invalid("Duplicate realm");
            }
            Route route = new Route(serverId, name, host, apiPath, socketPath);
            Route builtIn = FALLBACK.byId.get(serverId);
            // A signed entry for servers 1 to 3 must keep the built-in host and URLs; sameRoute
            // ignores the name, so the name may change.
            if (builtIn != null && !builtIn.sameRoute(route)) {
                throw invalid("Built-in realm changed");
            }
            routes.put(serverId, route);
        }
        // Every realm, built-in or signed, must own a distinct game host.
        Map<String, Integer> hostOwner = new HashMap<String, Integer>();
        // Catches a signed realm reusing a built-in realm's host under a new server number, which
        // the per-list checks miss.
        for (Route route : routes.values()) {
            if (hostOwner.put(route.host, route.serverId) != null) {
                throw invalid("Aliased realm host");
            }
        }
        // The digest is taken over the raw payload bytes and is what the high-water mark stores
        // and compares.
        return new Snapshot(revision, issuedAt, expiresAt, digest(payload), routes);
    }

    private static void requireHost(String host) throws Exception {
        // Lowercase letters, digits, dots and hyphens, starting and ending alphanumeric, then a
        // colon and a port of 1 to 5 digits with no leading zero.
        if (host.length() > 260 || !host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?:[1-9][0-9]{0,4}")) {
            throw invalid("Directory game host");
        }
        URI uri = new URI("ws://" + host);
        // The port range catches values the pattern allows, such as 70000, and the round trip
        // rejects any host the URI parser reads differently.
        if (uri.getHost() == null || uri.getPort() < 1 || uri.getPort() > 65535
                || !host.equals(uri.getHost() + ":" + uri.getPort())) {
            throw invalid("Noncanonical game host");
        }
        // Limit -1 keeps empty labels, so "a..b" fails the length check; each label must be 1 to
        // 63 characters without an edge hyphen.
        for (String label : uri.getHost().split("\\.", -1)) {
            if (label.length() < 1 || label.length() > 63
                    || label.startsWith("-") || label.endsWith("-")) {
                throw invalid("Directory host label");
            }
        }
    }

    private static long integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        // Doubles such as 1.0 and numeric strings are rejected; a missing key makes JSONObject.get
        // throw.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw invalid("Directory integer");
        }
        return ((Number) value).longValue();
    }

    private static String string(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw invalid("Directory string");
        return (String) value;
    }

    private static void keys(JSONObject object, String... required) throws Exception {
        // Keys are unique after StrictJson, so an equal count plus presence of every name means
        // the exact field set.
        if (object.length() != required.length) throw invalid("Directory fields");
        for (String key : required) {
            if (!object.has(key)) throw invalid("Directory field missing");
        }
    }

    private static byte[] canonicalBase64(String text, int maximumBytes) {
        // The length cap is four thirds of the byte cap plus 4; for 1024 that is 1365 + 4 = 1369
        // characters.
        if (text.length() == 0 || text.length() > maximumBytes * 4L / 3L + 4L
                || !text.matches("[A-Za-z0-9+/]*={0,2}")) {
            throw invalid("Directory encoding");
        }
        byte[] bytes = Base64.decode(text, Base64.DEFAULT);
        // Re-encoding must reproduce the input, so a non-canonical form like unpadded "QQ", which
        // re-encodes as "QQ==", is rejected.
        if (bytes.length > maximumBytes
                || !Base64.encodeToString(bytes, Base64.NO_WRAP).equals(text)) {
            throw invalid("Directory noncanonical encoding");
        }
        return bytes;
    }

    private static String digest(byte[] bytes) throws Exception {
        // Lowercase hex from Character.forDigit, 64 characters, the form loadCache's [0-9a-f]{64}
        // check expects; byte 0xA3 becomes "a3".
        byte[] result = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : result) {
            text.append(Character.forDigit((b >>> 4) & 15, 16));
            text.append(Character.forDigit(b & 15, 16));
        }
        return text.toString();
    }

    private static AtomicFile cache(Context context, String name) {
        // Kept under the no-backup files directory, so the cache is not restored from backups; a
        // new AtomicFile is built on every call.
        File directory = new File(context.getNoBackupFilesDir(), "doupo-realms-v1");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw invalid("Directory storage unavailable");
        }
        return new AtomicFile(new File(directory, name));
    }

    private static void write(AtomicFile file, String text) throws Exception {
        FileOutputStream output = null;
        try {
            // finishWrite commits the new content; on any failure failWrite discards the partial
            // write before rethrowing.
            output = file.startWrite();
            output.write(text.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Throwable throwable) {
            if (output != null) file.failWrite(output);
            throw throwable;
        }
    }

    private static void loadCache(Context context, long now) throws Exception {
        synchronized (LOCK) {
            // highest.json holds the revision and digest; directory.json holds the full signed
            // envelope.
            AtomicFile rollbackFile = cache(context, "highest.json");
            AtomicFile envelopeFile = cache(context, "directory.json");
            if (!exists(rollbackFile)) {
                // A cached directory without its high-water mark cannot be trusted.
                if (exists(envelopeFile)) cacheBlocked = true;
                // With neither file present this is a first run and nothing is blocked.
                return;
            }
            // The mark file is read with a 1024-byte cap.
            try (InputStream rollbackInput = rollbackFile.openRead()) {
                JSONObject rollback = new JSONObject(read(rollbackInput, 1024));
                keys(rollback, "revision", "digest");
                long revision = integer(rollback, "revision");
                String digest = string(rollback, "digest");
                if (revision <= 0 || !digest.matches("[0-9a-f]{64}")) {
                    throw invalid("Directory high-water mark");
                }
                // A stored mark older than, or conflicting at the same revision with, the mark
                // already in memory is refused.
                if (revision < highestRevision
                        || revision == highestRevision && highestRevision > 0
                        && !digest.equals(highestDigest)) {
                    throw invalid("Directory rollback marker");
                }
                highestRevision = revision;
                highestDigest = digest;
            } catch (Exception exception) {
                // Any failure reading the mark blocks every later directory in this process,
                // including the download configure tries next.
                cacheBlocked = true;
                throw exception;
            }
        }
        String envelope;
        // The envelope is read and verified outside LOCK; if only the mark exists, openRead throws
        // here but the loaded mark still constrains the download.
        try (InputStream input = cache(context, "directory.json").openRead()) {
            envelope = read(input, MAX_BYTES);
        }
        Snapshot snapshot = verify(envelope, now);
        // The cached envelope must be exactly the marked one; an expired cache has already failed
        // in verify, leaving only the mark in effect.
        if (snapshot.revision != highestRevision || !snapshot.payloadDigest.equals(highestDigest)) {
            throw invalid("Directory cache does not match high-water mark");
        }
        // persist false: the files already hold this directory, so only memory is updated; accept
        // verifies the envelope again.
        accept(context, envelope, now, false);
    }

    private static void accept(
            Context context,
            String envelope,
            long now,
            boolean persist
    ) throws Exception {
        // Verification runs before taking LOCK, so signature checks do not hold up other holders.
        Snapshot snapshot = verify(envelope, now);
        Map<String, Route> changed = new LinkedHashMap<String, Route>();
        synchronized (LOCK) {
            // With a mark of revision 5 and digest D, revision 6 is accepted, revision 5 only with
            // digest D, and revision 4 never.
            if (cacheBlocked || snapshot.revision < highestRevision
                    || snapshot.revision == highestRevision
                    && !snapshot.payloadDigest.equals(highestDigest)) {
                throw invalid("Directory rollback");
            }
            if (persist) {
                // The mark is written before the envelope, so if the envelope write fails the
                // stored pair no longer matches and the next loadCache rejects the older envelope.
                JSONObject rollback = new JSONObject();
                rollback.put("revision", snapshot.revision);
                rollback.put("digest", snapshot.payloadDigest);
                write(cache(context, "highest.json"), rollback.toString());
                highestRevision = snapshot.revision;
                highestDigest = snapshot.payloadDigest;
                write(cache(context, "directory.json"), envelope);
            } else {
                highestRevision = snapshot.revision;
                highestDigest = snapshot.payloadDigest;
            }
            // Compares against the previous snapshot even if it has expired; routes present only
            // in the new snapshot are not collected.
            Snapshot old = current == null ? FALLBACK : current;
            for (Route route : old.byApi.values()) {
                Route replacement = snapshot.byApi.get(route.apiBase);
                // A route counts as changed when its API base disappears or its server number,
                // host or socket differs.
                if (replacement == null || !route.sameRoute(replacement)) {
                    changed.put(route.apiBase, route);
                }
            }
            current = snapshot;
        }
        // Notifications run after LOCK is released, so the called code never runs while holding
        // it.
        for (String apiBase : changed.keySet()) {
            CommerceBridge.invalidateRealmRoute(apiBase);
        }
    }

    private static String fetch() throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(SOURCE).openConnection();
        try {
            // Redirects are off and the final URL must equal SOURCE, so the body comes only from
            // that exact address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // A content length of -1 (unknown) passes here; read() enforces the real byte limit.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK || !SOURCE.equals(connection.getURL().toString())
                    || connection.getContentLength() > MAX_BYTES) {
                throw invalid("Directory download rejected");
            }
            // Only identity transfer is accepted, so the bytes counted against MAX_BYTES are the
            // bytes verified.
            String encoding = connection.getContentEncoding();
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw invalid("Directory transfer encoding");
            }
            try (InputStream stream = connection.getInputStream()) {
                return read(stream, MAX_BYTES);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean exists(AtomicFile file) {
        // A sibling file with the ".bak" suffix also counts as present.
        return file.getBaseFile().exists()
                || new File(file.getBaseFile().getPath() + ".bak").exists();
    }

    private static String read(InputStream input, int maximumBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The 15-second deadline covers the whole read, on top of any per-read timeout the stream
        // has.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() <= deadline) {
            int read = input.read(buffer);
            // Checked again after each blocking read, so a read that returns late still fails.
            if (System.nanoTime() > deadline) throw invalid("Directory read deadline");
            if (read == -1) {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(output.toByteArray()))
                        .toString();
            }
            // With a limit of 1024 and 1000 bytes held, a 30-byte read fails since 30 > 24; the
            // subtraction cannot go negative.
            if (read > maximumBytes - output.size()) throw invalid("Directory download size");
            output.write(buffer, 0, read);
        }
        // Reached only when the deadline passes between reads.
        throw invalid("Directory read deadline");
    }

    private static final class Route {
        final int serverId;
        final String name;
        final String host;
        final String apiBase;
        final String socket;

        Route(int serverId, String name, String host, String apiPath, String socketPath) {
            this.serverId = serverId;
            this.name = name;
            this.host = host;
            this.apiBase = ORIGIN + apiPath;
            // substring(5) drops the five letters of "https", keeping "://" and the host, so the
            // socket URL is the origin under the wss scheme plus the socket path.
            this.socket = "wss" + ORIGIN.substring(5) + socketPath;
        }

        /**
         * The display name is left out, so renaming a realm is not a route change.
         */
        boolean sameRoute(Route other) {
            return serverId == other.serverId && host.equals(other.host)
                    && apiBase.equals(other.apiBase) && socket.equals(other.socket);
        }
    }

    private static final class Snapshot {
        final long revision;
        final long issuedAt;
        final long expiresAt;
        final String payloadDigest;
        final Map<Integer, Route> byId;
        final Map<String, Route> byHost;
        final Map<String, Route> byApi;

        /**
         * verify guarantees distinct hosts, and API bases are distinct because paths derive from
         * server numbers, so byHost and byApi lose no route.
         */
        Snapshot(
                long revision,
                long issuedAt,
                long expiresAt,
                String payloadDigest,
                Map<Integer, Route> routes
        ) {
            this.revision = revision;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.payloadDigest = payloadDigest;
            this.byId = Collections.unmodifiableMap(new LinkedHashMap<Integer, Route>(routes));
            Map<String, Route> hosts = new HashMap<String, Route>();
            Map<String, Route> apis = new HashMap<String, Route>();
            for (Route route : routes.values()) {
                hosts.put(route.host, route);
                apis.put(route.apiBase, route);
            }
            this.byHost = Collections.unmodifiableMap(hosts);
            this.byApi = Collections.unmodifiableMap(apis);
        }
    }

    /**
     * Syntax-only recursive-descent check sharing one cursor, position; it builds no values except
     * object keys for duplicate detection.
     */
    private static final class StrictJson {
        private final String text;
        private int position;

        StrictJson(String text) {
            this.text = text;
        }

        void validate() {
            value(0);
            whitespace();
            // After one top-level value and whitespace, any remaining character fails.
            if (position != text.length()) throw invalid("Trailing JSON data");
        }

        private void whitespace() {
            while (position < text.length()
                    && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
        }

        private boolean take(char expected) {
            // Whitespace is skipped before matching, so spaces are allowed around every
            // punctuation mark.
            whitespace();
            if (position < text.length() && text.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void need(char expected) {
            if (!take(expected)) throw invalid("Directory JSON syntax");
        }

        private void value(int depth) {
            whitespace();
            // A value reached through more than ten enclosing containers fails; running out of
            // text also fails here.
            if (depth > 10 || position >= text.length()) {
                throw invalid("Directory JSON depth");
            }
            char current = text.charAt(position);
            if (current == '{') {
                position++;
                Set<String> keys = new HashSet<String>();
                if (take('}')) return;
                do {
                    whitespace();
                    if (!keys.add(quoted())) throw invalid("Duplicate JSON key");
                    need(':');
                    value(depth + 1);
                } while (take(','));
                need('}');
            } else if (current == '[') {
                position++;
                if (take(']')) return;
                do {
                    value(depth + 1);
                } while (take(','));
                need(']');
            } else if (current == '"') {
                quoted();
            } else if (text.startsWith("true", position)) {
                position += 4;
            } else if (text.startsWith("false", position)) {
                position += 5;
            } else if (text.startsWith("null", position)) {
                position += 4;
            } else {
                int start = position;
                while (position < text.length()
                        && "0123456789.eE+-".indexOf(text.charAt(position)) >= 0) {
                    position++;
                }
                // The longest run of number characters must match JSON's grammar, so "01", "1."
                // and "+1" fail.
                if (start == position || !text.substring(start, position)
                        .matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
                    throw invalid("Directory JSON number");
                }
            }
        }

        private String quoted() {
            need('"');
            StringBuilder result = new StringBuilder();
            boolean closed = false;
            while (position < text.length()) {
                char current = text.charAt(position++);
                if (current == '"') {
                    closed = true;
                    break;
                }
                // Raw characters below 0x20 must be escaped inside strings.
                if (current < 0x20) throw invalid("Directory JSON control character");
                if (current == '\\') {
                    if (position >= text.length()) throw invalid("Directory JSON escape");
                    current = text.charAt(position++);
                    switch (current) {
                        case '"': break;
                        case '\\': break;
                        case '/': break;
                        case 'b': current = '\b'; break;
                        case 'f': current = '\f'; break;
                        case 'n': current = '\n'; break;
                        case 'r': current = '\r'; break;
                        case 't': current = '\t'; break;
                        case 'u':
                            if (position + 4 > text.length()) {
                                throw invalid("Directory Unicode escape");
                            }
                            int scalar = 0;
                            for (int i = 0; i < 4; i++) {
                                int digit = Character.digit(text.charAt(position++), 16);
                                if (digit < 0) throw invalid("Directory Unicode escape");
                                scalar = (scalar << 4) | digit;
                            }
                            current = (char) scalar;
                            break;
                        default:
                            throw invalid("Directory JSON escape");
                    }
                }
                result.append(current);
            }
            if (!closed) throw invalid("Unclosed JSON string");
            for (int i = 0; i < result.length(); i++) {
                char current = result.charAt(i);
                if (Character.isHighSurrogate(current)) {
                    if (++i >= result.length()
                            || !Character.isLowSurrogate(result.charAt(i))) {
                        throw invalid("Unpaired Unicode surrogate");
                    }
                } else if (Character.isLowSurrogate(current)) {
                    throw invalid("Unpaired Unicode surrogate");
                }
            }
            return result.toString();
        }
    }
}
