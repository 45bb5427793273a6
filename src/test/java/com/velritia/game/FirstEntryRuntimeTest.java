/*
 * Checks that a runtime-trust registry the test expects to fail verification leaves
 * FirstEntryRuntime trusting neither a runtime buffer nor a remote manifest. It also checks that
 * the registry is downloaded only once for both checks. Requests are counted relative to a
 * starting count because the GameServerStub lives for the whole process.
 */
package com.velritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.velritia.stub.GameServerStub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstEntryRuntimeTest {
    private static final String REGISTRY = "GET /download/managed-hotupdate-v1/runtime-trust.json";

    @Test
    public void unsignedRegistryTrustsNothingAndIsFetchedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameServerStub server = GameServerStub.start();
        server.serve("/download/managed-hotupdate-v1/runtime-trust.json", "{\"payload\":\""
                + Base64.getEncoder().encodeToString("{\"format\":\"doudi-managed-hotupdate-v1\"}".getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(new byte[384]) + "\"}");
        FirstEntryRuntime.configure(app);
        // Clearing trust and refreshed after configure makes the next check load the registry
        // again, which is what the +1 count below measures.
        FirstEntryRuntime.trust = null;
        FirstEntryRuntime.refreshed = false;
        int fetches = Collections.frequency(server.requests(), REGISTRY);

        assertFalse(FirstEntryRuntime.isVerified(ByteBuffer.wrap("not the runtime".getBytes(StandardCharsets.UTF_8))));
        assertEquals(fetches + 1, Collections.frequency(server.requests(), REGISTRY));

        String remote = "{\"version\":261}";
        assertFalse(FirstEntryRuntime.isManifestVerified(remote));
        // With the remote version-261 manifest unverified, chooseManifest returns the version-260
        // text instead, and the unchanged count shows there was no second download.
        assertEquals("{\"version\":260}", FirstEntryRuntime.chooseManifest(remote));
        assertEquals(fetches + 1, Collections.frequency(server.requests(), REGISTRY));
    }
}
