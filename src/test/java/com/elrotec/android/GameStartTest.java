/*
 * Robolectric checks of app start-up. The launcher intent must open the Unity activity, which
 * registers itself as current and starts the keep-alive service. That service must stay in the
 * foreground until it is destroyed.
 */
package com.elrotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void launcherBecomesUnityActivityAndStartsKeepAlive() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must resolve to GamePlayerActivity and no other activity.
        assertEquals(GamePlayerActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start and resume, so its start-up side
        // effects have already run.
        GamePlayerActivity activity = Robolectric.buildActivity(GamePlayerActivity.class, launch).setup().get();

        // The Unity player and the native helper must both point at this same activity instance.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, NativeUtility.mCurrentContext);
        // The first service the activity starts must be the foreground keep-alive one.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void keepAliveServiceRunsInForegroundUntilDestroyed() {
        // startCommand(0, 1) passes flags 0 and start id 1, as on a first start.
        ServiceController<ForegroundService> controller =
                Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The notification must use the keep-alive channel, and isRunning must switch from true to
        // false when the service is destroyed.
        assertEquals("SocketKeepAliveChannel", notification.getChannelId());
        assertTrue(ForegroundService.isRunning());

        controller.destroy();
        assertFalse(ForegroundService.isRunning());
    }
}
