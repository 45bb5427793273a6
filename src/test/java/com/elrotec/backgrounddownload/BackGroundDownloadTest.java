/*
 * Robolectric checks of the background download bridge. setUp starts the activity and initialises
 * the manager with two CDN bases. The tests push JSON settings through SetDownloadParam and read
 * them back, by reflection, from fields on the superclass of the downloader. They also walk an
 * item's URL rotation against the retry budget, decode Unity's little-endian item list, start and
 * stop the download service, and check the notification's title and text in three locales.
 */
package com.elrotec.backgrounddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.elrotec.android.GamePlayerActivity;
import com.elrotec.backgrounddownload.downloader.SGBackGroundDownloadCallback;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackGroundDownloadTest {
    /**
     * Every setting the downloader takes. timeoutMillis 15000 should read back as 15 seconds, and
     * maxRetryNum 1 lets an item try each CDN once.
     */
    private static final String FULL = "{\"allow4GDownload\":true,\"isFocus\":false,\"maxBackgroundDownloadRequestNum\":3,"
            + "\"silentIntervalTime\":0.5,\"silentBatchSize\":4096,\"perSpeedLimit\":2048,\"needSpeedLimitFileSize\":8192,"
            + "\"timeoutMillis\":15000,\"timeoutBytes\":1024,\"maxRequestsPerFrame\":2,\"maxRetryNum\":1}";
    private GamePlayerActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GamePlayerActivity.class).setup().get();
        // The first base ends in a slash and the second does not, so URL joins are checked both
        // ways.
        SGBackGroundDownloadManager.Init(game, new String[] {"https://cdn1.example/res/", "https://cdn2.example/res"},
                "/data/persist", new SGBackGroundDownloadCallback() {});
    }

    /**
     * Reads a private field by name from the superclass of the manager's current downloader
     * object.
     */
    private static Object field(String name) throws Exception {
        Field downloader = SGBackGroundDownloadManager.class.getDeclaredField("s_BackGroudDownload");
        downloader.setAccessible(true);
        Object target = downloader.get(null);
        Field field = target.getClass().getSuperclass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void downloadParamsReachDownloaderAndRetryBudget() throws Exception {
        SGBackGroundDownloadManager.SetDownloadParam(FULL);
        assertEquals(true, field("m_Allow4GDownload"));
        assertEquals(3, field("m_MaxDownloadingCount"));
        assertEquals(2048, field("m_SpeedLimit"));
        // 15000 milliseconds must arrive as 15.0f seconds.
        assertEquals(15f, field("m_Timeout"));
        assertEquals(2, field("m_MaxRequestsPerFrame"));

        // With two CDNs and a budget of one, the item gets exactly two URLs, one per CDN, and then
        // no more.
        DownloadItemParam item = new DownloadItemParam("/bundles/a.bundle", "a.bundle", 10, false, false);
        assertEquals("https://cdn1.example/res/bundles/a.bundle", item.GenerateNextUrl());
        assertEquals("https://cdn2.example/res/bundles/a.bundle", item.GenerateNextUrl());
        assertFalse(item.IsEnableToGetNextUrl());

        String retryTwice = FULL.replace("\"maxRetryNum\":1", "\"maxRetryNum\":2");
        // Drops perSpeedLimit and raises the request count to 4, the timeout to 20000 ms and the
        // retry budget to 2.
        SGBackGroundDownloadManager.SetDownloadParam(retryTwice.replace("\"perSpeedLimit\":2048,", "")
                .replace(":3,", ":4,").replace("15000", "20000"));
        // With the partial object the count still becomes 4, but the 15-second timeout and the
        // exhausted budget remain.
        assertEquals(4, field("m_MaxDownloadingCount"));
        assertEquals(15f, field("m_Timeout"));
        assertFalse(item.IsEnableToGetNextUrl());

        // With the full object the budget of 2 applies, and the item starts a new round at the
        // first CDN.
        SGBackGroundDownloadManager.SetDownloadParam(retryTwice);
        assertTrue(item.IsEnableToGetNextUrl());
        assertEquals("https://cdn1.example/res/bundles/a.bundle", item.GenerateNextUrl());
    }

    @Test
    public void startDownloadReadsItemsAndRunsServiceUntilStopped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds Unity's layout: a little-endian int item count, then per item two length-prefixed
        // UTF-8 strings, a long file size and a one-byte flag.
        bytes.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(2).array());
        // The first item has a non-ASCII path, so byte lengths differ from character lengths, and
        // a size above the int range.
        for (String[] item : new String[][] {{"ui/资源.bundle", "ui.bundle", "5000000001", "1"},
                {"map/b.bundle", "b.bundle", "7", "0"}}) {
            for (int i = 0; i < 2; i++) {
                byte[] text = item[i].getBytes(StandardCharsets.UTF_8);
                bytes.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length).array());
                bytes.write(text);
            }
            bytes.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(Long.parseLong(item[2])).array());
            // write(int) emits a single byte, which is the boolean flag.
            bytes.write(Integer.parseInt(item[3]));
        }

        DownloadItemParam[] items = SGBackGroundDownloadManager.DeserializeDownloadParams(bytes.toByteArray());
        assertEquals(2, items.length);
        assertEquals("ui/资源.bundle", items[0].getUrlRelativePath());
        assertEquals("ui.bundle", items[0].getSaveRelativePath());
        assertEquals(5_000_000_001L, items[0].getFileSize());
        assertTrue(items[0].getContinueDownLoad());
        assertEquals("map/b.bundle", items[1].getUrlRelativePath());
        assertFalse(items[1].getContinueDownLoad());

        // Clears the services started during setUp, so the next one read is the download service.
        shadowOf(game).clearStartedServices();
        SGBackGroundDownloadManager.StartDownload(bytes.toByteArray());
        Intent started = shadowOf(game).getNextStartedService();
        assertEquals(SgDownloadService.class.getName(), started.getComponent().getClassName());
        // StopDownload must stop the same service class that StartDownload started.
        SGBackGroundDownloadManager.StopDownload();
        assertEquals(SgDownloadService.class.getName(), shadowOf(game).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void downloadNotificationNamesAppInPlayersLanguage() {
        // The default locale is global, so it is restored even if an assertion fails.
        Locale saved = Locale.getDefault();
        try {
            for (String[] expected : new String[][] {{"en-US", "Background Downloading."},
                    {"zh-CN", "后台下载运行中"}, {"zh-TW", "後台下載運行中"}}) {
                Locale.setDefault(Locale.forLanguageTag(expected[0]));
                // A new service is built per locale, so each notification is created under that
                // locale.
                SgDownloadService service = Robolectric.buildService(SgDownloadService.class).create().startCommand(0, 1).get();
                Notification notification = shadowOf(service).getLastForegroundNotification();
                // The title must be the same in every locale; only the text is translated.
                assertEquals("Doupo", notification.extras.getString(Notification.EXTRA_TITLE));
                assertEquals(expected[1], notification.extras.getString(Notification.EXTRA_TEXT));
            }
        } finally {
            Locale.setDefault(saved);
        }
    }
}
