/*
 * Robolectric checks of the calls Unity makes through NativeUtility. UnityInvoke dispatches on an
 * exact method name and always answers with a string. SaveImageToPhotosAlbum writes bytes through
 * MediaStore and answers "true|uri" or "false|reason".
 */
package com.elrotec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilityTest {
    private GamePlayerActivity game;

    @Before
    public void setUp() {
        // Each test starts a fresh activity, which the utility then uses as its context.
        game = Robolectric.buildActivity(GamePlayerActivity.class).setup().get();
    }

    @Test
    public void unityInvokeAnswersEachDeviceCall() {
        String id = NativeUtility.UnityInvoke("GetImei", "");
        // The id must be a UUID in canonical form; it must be stored under PlayerUUID and come
        // back unchanged on a second call.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, game.getSharedPreferences("ADPreferences", 0).getString("PlayerUUID", ""));
        assertEquals(id, NativeUtility.UnityInvoke("GetImei", ""));

        assertEquals(Build.BRAND, NativeUtility.UnityInvoke("GetPhoneBrand", ""));
        // The CPU name must end with "&" plus the hardware name.
        assertTrue(NativeUtility.UnityInvoke("GetCpuName", "").endsWith("&" + Build.HARDWARE));
        assertEquals("true", NativeUtility.UnityInvoke("CopyToClipboard", "invite-code-42"));
        assertEquals("invite-code-42", NativeUtility.UnityInvoke("GetClipboard", ""));
        // Names are matched case-sensitively, and an unknown name answers with an empty string.
        assertEquals("", NativeUtility.UnityInvoke("getImei", ""));

        // Saving to the album must show a toast and broadcast a media-scan request for the file
        // URI.
        assertEquals("true", NativeUtility.UnityInvoke("UpdateAlbum", "/sdcard/DCIM/shot.png"));
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(game.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/DCIM/shot.png", scan.getDataString());
    }

    @Test
    public void saveImageWritesBytesThroughMediaStore() throws Exception {
        // The eight-byte PNG signature is enough content for a byte-for-byte round trip.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

        String result = NativeUtility.SaveImageToPhotosAlbum(png, "shot.png");
        assertTrue(result, result.startsWith("true|" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        // substring(5) strips the "true|" prefix, leaving the content URI to read the image back
        // from.
        try (InputStream input = game.getContentResolver().openInputStream(Uri.parse(result.substring(5)))) {
            assertArrayEquals(png, input.readAllBytes());
        }
        // Empty input must answer false together with its reason.
        assertEquals("false|image bytes is empty", NativeUtility.SaveImageToPhotosAlbum(new byte[0], "shot.png"));
    }
}
