/*
 * Walks once through the Android side the way Unity would call it and prints each result to
 * standard output instead of asserting. It points loginApi at the GameServerStub and launches the
 * app's launch activity. It then calls the native utility, safe-area, simulator, restart and
 * background-download entry points and the offline manifest and route lookups. Finally it signs in
 * through LoginActivity and uses the returned userId and token for a voucher purchase on server
 * 2's API. Answers sent to Unity are read back as the last log line under the Unity tag.
 */
package com.velritia.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrotec.android.GamePlayerActivity;
import com.elrotec.android.NativeUtility;
import com.elrotec.backgrounddownload.SGBackGroundDownloadManager;
import com.elrotec.backgrounddownload.downloader.SGBackGroundDownloadCallback;
import com.elrotec.odinlibrary.RestartManager;
import com.elrotec.odinlibrary.SafeAreaUtility;
import com.elrotec.odinlibrary.Unity2Android;
import com.unity3d.player.UnityPlayer;
import com.velritia.stub.GameServerStub;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part once against this Android side and prints what came back.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    private static String unity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Throws IndexOutOfBoundsException when nothing has been logged under the Unity tag yet.
        return "Unity received " + logs.get(logs.size() - 1).msg;
    }

    @Test
    public void run() throws Exception {
        GameServerStub server = GameServerStub.start();
        String userId = server.addAccount("hero1", "secret12");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("loginApi", "http://127.0.0.1:" + server.port() + "/api/login");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GamePlayerActivity game = Robolectric.buildActivity(GamePlayerActivity.class, launch).setup().get();
        // Prints whether UnityPlayer.currentActivity now points at the launched game activity.
        print("launch " + launch.getComponent().getShortClassName(), "Unity activity " + (UnityPlayer.currentActivity == game));

        for (String name : new String[] {"GetCpuName", "GetImei", "GetPhoneBrand", "CopyToClipboard", "GetClipboard",
                "UpdateAlbum", "NoSuchCall"}) {
            // UpdateAlbum gets a file path as its argument and every other name gets the text
            // code-42; NoSuchCall shows what an unknown name returns.
            print("UnityInvoke " + name, NativeUtility.UnityInvoke(name, name.equals("UpdateAlbum") ? "/sdcard/shot.png" : "code-42"));
        }
        print("SaveImageToPhotosAlbum", NativeUtility.SaveImageToPhotosAlbum(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "shot.png"));
        NativeUtility.InitBuglySDK();
        print("GetNotchHeight", SafeAreaUtility.GetNotchHeight("SafeArea"));
        new Unity2Android().IsSimulator("Device#SPLIT#OnSimulator#SPLIT#7#SPLIT#/dev/qemu_pipe#SPLIT#goldfish,ranchu#SPLIT#com.example.emulator");
        // IsSimulator delivers its answer as a Unity message, so the result is read from the log
        // instead of from a return value.
        print("IsSimulator", unity());
        RestartManager.getInstance("Restart").UnitySendMessage("OnMessage", "hello");
        print("RestartManager.UnitySendMessage", unity());

        SGBackGroundDownloadManager.Init(game, new String[] {"https://cdn.example/res"}, app.getFilesDir().getPath(),
                new SGBackGroundDownloadCallback() {});
        SGBackGroundDownloadManager.SetDownloadParam("{\"allow4GDownload\":false,\"isFocus\":true,"
                + "\"maxBackgroundDownloadRequestNum\":3,\"silentIntervalTime\":1,\"silentBatchSize\":1,\"perSpeedLimit\":1,"
                + "\"needSpeedLimitFileSize\":1,\"timeoutMillis\":15000,\"timeoutBytes\":1,\"maxRequestsPerFrame\":2,\"maxRetryNum\":2}");
        // Dropping earlier started services makes getNextStartedService below return the one
        // StartDownload starts.
        shadowOf(game).clearStartedServices();
        SGBackGroundDownloadManager.StartDownload(new byte[] {1, 0, 0, 0, 1, 0, 0, 0, 'a', 1, 0, 0, 0, 'a', 9, 0, 0, 0, 0, 0, 0, 0, 1});
        print("StartDownload", "service " + shadowOf(game).getNextStartedService().getComponent().getShortClassName()
                + ", IsDownloading " + SGBackGroundDownloadManager.IsDownloading());

        print("chooseManifest", FirstEntryRuntime.chooseManifest("{\"version\":261}"));
        print("RealmDirectory.resolveRoute", Arrays.toString(RealmDirectory.resolveRoute("203.0.113.10:19091")));

        game.showLogin("Account");
        Intent request = shadowOf(game).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        ViewGroup card = (ViewGroup) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ((TextView) card.getChildAt(2)).setText("hero1");
        ((TextView) card.getChildAt(3)).setText("secret12");
        card.getChildAt(5).performClick();
        // Uses the same wait as the login tests, up to 500 rounds of 20 ms with the main looper
        // idled; the result is handed back even if the screen never finished.
        for (int i = 0; i < 500 && !login.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(game).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        String message = unity();
        print("showLogin", message);

        // The JSON is cut from the first { to the last }, dropping the Account.OnLoginResult(
        // wrapper around it.
        JSONObject account = new JSONObject(message.substring(message.indexOf('{'), message.lastIndexOf('}') + 1));
        String api = RealmDirectory.apiBase(RealmDirectory.ORIGIN, 2);
        // The session is tied to server 2's API base, the same one later passed to buyWithVoucher;
        // no grantVouchers call comes before the purchase.
        CommerceBridge.setSession(api, account.getString("userId"), account.getString("token"));
        print("buyWithVoucher (account " + userId + ")",
                CommerceBridge.buyWithVoucher(api, "{\"payType\":3,\"resourceId\":1001,\"activityId\":0,\"heroIdx\":0}"));
    }
}
