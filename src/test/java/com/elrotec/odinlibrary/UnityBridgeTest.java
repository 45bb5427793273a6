/*
 * Robolectric checks of the Unity-facing helpers in this package. Messages to Unity are read back
 * from the log under the "Unity" tag in the form object.method(argument). The tests cover
 * RestartManager's single instance, the notch height without a cutout, and each kind of emulator
 * match.
 */
package com.elrotec.odinlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.elrotec.android.GamePlayerActivity;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private GamePlayerActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GamePlayerActivity.class).setup().get();
    }

    /**
     * Returns the newest message, so each assertion sees only the last send.
     */
    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void restartManagerRelaysToItsFirstGameObject() {
        // getInstance keeps its first object name; a later name returns the same instance and does
        // not change the target.
        RestartManager manager = RestartManager.getInstance("Obj");
        manager.UnitySendMessage("M", "a");
        assertEquals("Obj.M(a)", lastUnityMessage());
        assertSame(manager, RestartManager.getInstance("Other"));
        manager.UnitySendMessage("N", "b");
        assertEquals("Obj.N(b)", lastUnityMessage());
    }

    @Test
    public void notchHeightIsZeroWithoutCutout() {
        // Without a display cutout the notch height must be 0.
        assertEquals(0, SafeAreaUtility.GetNotchHeight("Obj"));
    }

    @Test
    public void simulatorCheckReportsEachKindOfMatch() throws Exception {
        Unity2Android bridge = new Unity2Android();
        // Three #SPLIT#-separated lists of files, comma-separated build words and packages, with
        // nothing matching by default; the leading empty build word is skipped.
        String none = "/no/such/file#SPLIT#,goldfish,vbox86#SPLIT#com.example.none";

        // The request is object, method, a callback id and the three lists; the reply is the id
        // and the verdict joined by #SPLIT#.
        bridge.IsSimulator("Obj#SPLIT#OnSim#SPLIT#42#SPLIT#" + none);
        assertEquals("Obj.OnSim(42#SPLIT#false)", lastUnityMessage());

        // The uppercase word must still match the build properties, because matching ignores case.
        bridge.IsSimulator("Obj#SPLIT#OnSim#SPLIT#43#SPLIT#" + none.replace("goldfish", "ROBOLECTRIC"));
        assertEquals("Obj.OnSim(43#SPLIT#true)", lastUnityMessage());

        // An existing temp file must trigger the file check.
        File marker = File.createTempFile("qemu", ".prop");
        bridge.IsSimulator("Obj#SPLIT#OnSim#SPLIT#44#SPLIT#" + none.replace("/no/such/file", marker.getPath()));
        assertEquals("Obj.OnSim(44#SPLIT#true)", lastUnityMessage());

        PackageInfo emulatorTools = new PackageInfo();
        emulatorTools.packageName = "com.example.none";
        // Installing the listed package must trigger the package check.
        shadowOf(game.getPackageManager()).installPackage(emulatorTools);
        bridge.IsSimulator("Obj#SPLIT#OnSim#SPLIT#45#SPLIT#" + none);
        assertEquals("Obj.OnSim(45#SPLIT#true)", lastUnityMessage());
    }
}
