/*
 * Decides whether hot-update data handed to it may be used: a runtime assembly held in a
 * ByteBuffer, or a manifest given as a JSON string. Both are checked against a trust registry,
 * which is a JSON envelope whose base64 payload must carry a valid SHA256withRSA signature under
 * the embedded key before its runtimes and manifests lists are believed. The verified payload is
 * kept in static state. It is loaded first from a copy in app storage and, when that copy gives no
 * match, fetched at most once per process over HTTPS and written back to storage. The storage
 * folder comes from configure or, failing that, from a context found by reflection.
 */
package com.velritia.game;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirstEntryRuntime {
    /**
     * Base64 X.509 SubjectPublicKeyInfo, decoded as an RSA key in verifyEnvelope to check every
     * registry signature, whether it came from disk or from the network.
     */
    static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwCGcrbKGgQLK0zuTHpBJh7dKMV3iOl3BhyiFo95QSGFxboqSGx79p94/U4zbL/9+LHdMS1UIu80mZ2V9d1KlPmbA81KqKMS5w9RFmBRy60Ovl1xaLf+ywsYFIXNi2ggEDvXOVoqiU6qZWvp55lIQZsiS6O0fQ8RkNLWkB0xY/hRQL/zgYziIV3Vj5PuX/rKmBAYR39sQWePnt1TjNC97g3sZifeXjOGGPTD7Q8Bbvmtf3fAi9iEcbBttpj2OtawS63UruYzbnMpj2oyZ87alqtr9tGLeGV2Mxr1HemKtexbEqBicrfYyoNM5uPPb3XqNy5/AVtjKQWqH9gUX1E5kVIP0FpfmQ775uivqxqDJsMBzMsJo+qBtjYaL51+aRuK59Q461xVu+rWUM0sixbvZlTUHR8Gn5SAdAMh1z4sGeEVt2OuLidX02iJTxSTcsNAGTRcD+fzp28CvWfk9pizHCsJILblRAnWLr/A7MGxHD0fXJNwqI1yfCt24KFKmZEHDAgMBAAE=";
    static final String REGISTRY_URL = "https://203.0.113.10/download/managed-hotupdate-v1/runtime-trust.json";
    /**
     * Checked in isVerified together with EMBEDDED_LENGTH before any registry lookup, so a runtime
     * matching both passes even when no registry can be loaded.
     */
    static final String EMBEDDED_HASH = "5d15e4ce1819d01bb2e58cd8879abe2c92eea0d480744e56f82071c95225dad8";
    static final int EMBEDDED_LENGTH = 17681920;
    /**
     * 65536 bytes; caps the raw document, the decoded payload, any stream passed to read and any
     * manifest string.
     */
    static final int MAX_REGISTRY = 64 * 1024;
    static Context application;
    static File directory;
    /**
     * Last verified registry payload, shared by cachedTrust and refreshTrust under the class lock;
     * null until a registry verifies.
     */
    static JSONObject trust;
    /**
     * Set before the first fetch attempt starts, so a failed or rejected fetch is not retried in
     * the same process.
     */
    static boolean refreshed;

    public static void configure(Context context) {
        RealmDirectory.configure(context);
        // Same lock as the static synchronized methods, so a reader inside cachedTrust or
        // refreshTrust never sees application and directory half set; a null context leaves both
        // unchanged.
        synchronized (FirstEntryRuntime.class) {
            if (context != null) {
                application = context.getApplicationContext();
                directory = new File(context.getFilesDir(), "doudi-managed-hotupdate-v1");
            }
        }
    }

    /**
     * Runs only while directory is still null, and takes the context from the player class's
     * currentActivity field by reflection; any failure is swallowed and leaves directory null.
     */
    private static void discoverStorage() {
        if (directory != null) {
            return;
        }

        try {
            Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
            Object activity = player.getField("currentActivity").get(null);
            if (activity instanceof Context) {
                configure((Context) activity);
            }
        } catch (Exception ignored) {
        }
    }

    // Hashes the whole buffer capacity, regardless of its current position and limit.
    private static String hash(ByteBuffer buffer) throws Exception {
        ByteBuffer source = buffer.duplicate();
        ((Buffer) source).clear();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(source);
        StringBuilder result = new StringBuilder();
        // Each byte becomes two lowercase hex digits; the masks undo sign extension, so byte 0xA7
        // (-89) gives (0xFFFFFFA7 >>> 4) & 15 = 10 and 7 & 15 = 7, written as "a7".
        for (byte value : digest.digest()) {
            result.append(Character.forDigit((value >>> 4) & 15, 16));
            result.append(Character.forDigit(value & 15, 16));
        }
        return result.toString();
    }

    private static String hash(String value) throws Exception {
        return hash(ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the parsed payload only when size, signature, identity fields and both lists pass;
     * otherwise null. Missing or mistyped keys, bad base64 or malformed JSON throw instead, and
     * callers treat that as a failure.
     */
    static JSONObject verifyEnvelope(String document) throws Exception {
        if (document == null || document.getBytes(StandardCharsets.UTF_8).length > MAX_REGISTRY) {
            return null;
        }

        JSONObject envelope = new JSONObject(document);
        byte[] payloadBuffer = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        byte[] signatureBuffer = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
        // The signature must be exactly 384 bytes, and the length is checked before any key work
        // is done.
        if (payloadBuffer.length > MAX_REGISTRY || signatureBuffer.length != 384) {
            return null;
        }

        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(payloadBuffer);
        if (!signature.verify(signatureBuffer)) {
            return null;
        }

        JSONObject payload = new JSONObject(new String(payloadBuffer, StandardCharsets.UTF_8));
        if (!"doudi-managed-hotupdate-v1".equals(payload.getString("format"))
            || !"com.velritia.doupo".equals(payload.getString("package"))
            || !"managed-v1".equals(payload.getString("channel"))
            || payload.getInt("minimumBootstrapVersion") > 1) {
            return null;
        }

        JSONArray runtimes = payload.getJSONArray("runtimes");
        JSONArray manifests = payload.getJSONArray("manifests");
        // Each list must hold one to eight entries, so an empty registry cannot verify.
        if (runtimes.length() > 8 || manifests.length() > 8
            || runtimes.length() == 0 || manifests.length() == 0) {
            return null;
        }
        // Every runtime entry must name the same file, give a size from 1 byte to 64 MiB and give
        // a lowercase 64-digit hex hash, the form produced by hash; any bad entry rejects the
        // whole registry.
        for (int index = 0; index < runtimes.length(); index++) {
            JSONObject item = runtimes.getJSONObject(index);
            int bytes = item.getInt("bytes");
            if (!"SGEngine.Gameplay.Runtime.dll".equals(item.getString("file"))
                || bytes <= 0 || bytes > 64 * 1024 * 1024
                || !item.getString("sha256").matches("[0-9a-f]{64}")) {
                return null;
            }
        }
        for (int index = 0; index < manifests.length(); index++) {
            JSONObject item = manifests.getJSONObject(index);
            // Manifest entries need a version of at least 260 and the same lowercase hash form.
            if (item.getInt("version") < 260 || !item.getString("sha256").matches("[0-9a-f]{64}")) {
                return null;
            }
        }
        return payload;
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Throws as soon as the total would go past MAX_REGISTRY: with 65000 bytes already
            // held, a 4096-byte chunk exceeds the 536 left. A total of exactly 65536 bytes is
            // still accepted.
            if (read > MAX_REGISTRY - output.size()) {
                throw new IOException("Registry too large");
            }
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Only a non-null result is cached, so a missing or invalid file on disk is read again on the
     * next call.
     */
    private static synchronized JSONObject cachedTrust() {
        if (trust != null) {
            return trust;
        }

        discoverStorage();
        if (directory == null) {
            return null;
        }

        File document = new File(directory, "runtime-trust.json");
        if (!document.isFile() || document.length() > MAX_REGISTRY) {
            return null;
        }
        try (InputStream input = new FileInputStream(document)) {
            // Any read or verification error leaves trust null.
            trust = verifyEnvelope(read(input));
        } catch (Exception ignored) {
        }
        return trust;
    }

    private static synchronized JSONObject refreshTrust() {
        // Loads the disk copy first, so a failed fetch still returns whatever verified earlier.
        cachedTrust();
        if (refreshed) {
            return trust;
        }
        refreshed = true;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(REGISTRY_URL);
            // Before connecting, the protocol and host are compared against fixed values.
            if (!"https".equals(url.getProtocol()) || !"203.0.113.10".equals(url.getHost())) {
                return trust;
            }
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so only a 200 from this exact URL is read; anything else
            // returns the previous trust.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return trust;
            }

            String document;
            try (InputStream input = connection.getInputStream()) {
                document = read(input);
            }
            JSONObject verified = verifyEnvelope(document);
            if (verified == null) {
                return trust;
            }
            // Memory is updated before the disk write, so the new registry is used even if saving
            // it fails.
            trust = verified;

            discoverStorage();
            if (directory != null && (directory.isDirectory() || directory.mkdirs())) {
                File part = new File(directory, "runtime-trust.json.part");
                File target = new File(directory, "runtime-trust.json");
                // The full document is written to a .part file and synced before the rename, so
                // runtime-trust.json is replaced only by a complete copy; on a failed rename the
                // partial file is deleted.
                try (FileOutputStream output = new FileOutputStream(part)) {
                    output.write(document.getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                }
                if (!part.renameTo(target)) {
                    part.delete();
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return trust;
    }

    /**
     * Matches when any runtimes entry has both the same byte count and the same hex hash; a null
     * document gives false.
     */
    static boolean runtimeAllowed(JSONObject document, int length, String value) throws JSONException {
        if (document == null) {
            return false;
        }
        JSONArray runtimes = document.getJSONArray("runtimes");
        for (int index = 0; index < runtimes.length(); index++) {
            JSONObject entry = runtimes.getJSONObject(index);
            if (length == entry.getInt("bytes") && value.equals(entry.getString("sha256"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The manifest's own version field and the SHA-256 of its UTF-8 text must both match one
     * entry, so reformatting the JSON changes the hash and fails the check.
     */
    static boolean manifestAllowed(JSONObject document, String contents) throws Exception {
        if (document == null || contents == null
            || contents.getBytes(StandardCharsets.UTF_8).length > MAX_REGISTRY) {
            return false;
        }
        JSONObject decoded = new JSONObject(contents);
        int version = decoded.getInt("version");
        String value = hash(contents);
        JSONArray manifests = document.getJSONArray("manifests");
        for (int index = 0; index < manifests.length(); index++) {
            JSONObject entry = manifests.getJSONObject(index);
            if (version == entry.getInt("version") && value.equals(entry.getString("sha256"))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isManifestVerified(String contents) {
        try {
            // Tries the cached registry first and calls refreshTrust only when that fails;
            // malformed manifest JSON or registry errors return false.
            return manifestAllowed(cachedTrust(), contents) || manifestAllowed(refreshTrust(), contents);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the remote manifest when it verifies; otherwise returns the bundled asset, read
     * under the same size cap, or null when no context exists or the asset cannot be read.
     */
    public static String chooseManifest(String remote) {
        if (isManifestVerified(remote)) {
            return remote;
        }
        discoverStorage();
        if (application == null) {
            return null;
        }
        try (InputStream input = application.getAssets().open("Assemblies/hotUpdateAssemblyInfo.json")) {
            return read(input);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Size and hash are taken from the buffer's capacity, not its position and limit, so any stale
     * bytes past the limit also count.
     */
    public static boolean isVerified(ByteBuffer runtime) {
        if (runtime == null || runtime.capacity() <= 0 || runtime.capacity() > 64 * 1024 * 1024) {
            return false;
        }

        try {
            String value = hash(runtime);
            // The embedded pair is checked first, then the cached registry, then one refreshed
            // registry; any exception gives false.
            if (runtime.capacity() == EMBEDDED_LENGTH && EMBEDDED_HASH.equals(value)) {
                return true;
            }
            return runtimeAllowed(cachedTrust(), runtime.capacity(), value)
                || runtimeAllowed(refreshTrust(), runtime.capacity(), value);
        } catch (Exception ignored) {
            return false;
        }
    }

}
