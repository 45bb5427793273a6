/*
 * Drives LoginActivity under Robolectric the way the game does. GamePlayerActivity.showLogin
 * starts it, and the test builds the screen from that captured intent, fills widgets found by
 * their position, and taps buttons. The screen's result is then fed back to the game, and the test
 * reads the last message logged under the Unity tag. The loginApi meta-data chooses local or
 * server sign-in, and remembered credentials carry from one open() to the next within a test, so
 * step order matters.
 */
package com.velritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elrotec.android.GamePlayerActivity;
import com.velritia.stub.GameServerStub;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private GamePlayerActivity game;
    private Intent request;
    private LoginActivity login;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GamePlayerActivity.class).setup().get();
    }

    private void open() {
        game.showLogin("Account");
        // getNextStartedActivity pops the intent showLogin just started; it is kept so unity() can
        // hand the result back against the same request.
        request = shadowOf(game).getNextStartedActivity();
        login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
    }

    /**
     * The card is the first child of the content view's first child, and the accessors rely on its
     * child order: 2 user name, 3 password, 4 remember box, 5 login button, 6 cancel button.
     */
    private LinearLayout card() {
        ViewGroup content = login.findViewById(android.R.id.content);
        return (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private EditText username() { return (EditText) card().getChildAt(2); }
    private EditText password() { return (EditText) card().getChildAt(3); }
    private CheckBox remember() { return (CheckBox) card().getChildAt(4); }

    /** Types the fields, taps the login button and waits for a toast or the screen to close. */
    private String submit(String user, String pass, boolean keep) throws Exception {
        username().setText(user);
        password().setText(pass);
        remember().setChecked(keep);
        int toasts = ShadowToast.shownToastCount();
        card().getChildAt(5).performClick();
        // Polls for up to 500 rounds of 20 ms, about ten seconds, idling the main looper so
        // callbacks posted by the sign-in work run; it stops as soon as the screen finishes or a
        // new toast appears.
        for (int i = 0; i < 500 && !login.isFinishing() && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null result means the screen closed after a successful login; on timeout this returns
        // the last toast shown, which may be an older one.
        return login.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    /** Hands the login screen's result back to the game and returns what Unity received. */
    private String unity() {
        shadowOf(game).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    private void useServer(String api) {
        // Rewrites the application's loginApi meta-data in place, so the next open() uses that
        // endpoint; an empty string goes back to local sign-in.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData.putString("loginApi", api);
    }

    @Test
    public void inputChecksStopBeforeLogin() throws Exception {
        open();
        // An empty user name and an empty password give the same toast; the five-character abc12
        // gives a different one, while the eight-character secret12 passes in the other tests.
        assertEquals("请输入用户名和密码", submit("", "secret12", false));
        assertEquals("请输入用户名和密码", submit("player1", "", false));
        assertEquals("密码需为6位以上常用字符", submit("player1", "abc12", false));
        assertFalse(login.isFinishing());
    }

    @Test
    public void localLoginReachesUnity() throws Exception {
        open();
        assertEquals(null, submit("player1", "secret12", false));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String message = unity();
        assertTrue(message, message.startsWith("Account.OnLoginResult({"));
        JSONObject result = new JSONObject(message.substring(message.indexOf('{'), message.length() - 1));
        // Without a loginApi the sign-in is local, and the userId is the user name with a local_
        // prefix.
        assertEquals("local_player1", result.getString("userId"));
        assertEquals("player1", result.getString("userName"));

        open();
        assertEquals("player1", username().getText().toString());
        assertEquals("", password().getText().toString());
        assertFalse(remember().isChecked());
    }

    @Test
    public void serverLoginReportsAccountOrServerError() throws Exception {
        GameServerStub server = GameServerStub.start();
        String userId = server.addAccount("hero7", "secret77");
        useServer("http://127.0.0.1:" + server.port() + "/api/login");
        open();
        // A wrong password shows the server's own msg text as the toast.
        assertEquals("Wrong account or password", submit("hero7", "secret78", false));
        assertEquals(null, submit("hero7", "secret77", false));
        String message = unity();
        JSONObject result = new JSONObject(message.substring(message.indexOf('{'), message.length() - 1));
        assertEquals(userId, result.getString("userId"));
        // 36 is the length of the UUID string that GameServerStub issues as the token.
        assertEquals(36, result.getString("token").length());

        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 and then closing the socket leaves a port with nothing listening, so
            // the next login cannot connect and shows the network-error toast.
            closed = socket.getLocalPort();
        }
        useServer("http://127.0.0.1:" + closed + "/api/login");
        open();
        assertEquals("网络错误，请稍后重试", submit("hero7", "secret77", false));
    }

    @Test
    public void rememberedLoginPrefillsUntilUncheckedOrEdited() throws Exception {
        open();
        submit("player1", "secret12", true);
        open();
        assertEquals("player1", username().getText().toString());
        assertEquals("secret12", password().getText().toString());
        assertTrue(remember().isChecked());
        // Editing the user name clears the prefilled password, but the stored one stays, as the
        // next open() shows.
        username().setText("player2");
        assertEquals("", password().getText().toString());

        open();
        assertEquals("secret12", password().getText().toString());
        // Unchecking the box alone, without submitting, is enough for the next open() to show no
        // password.
        remember().setChecked(false);
        open();
        assertEquals("", password().getText().toString());
        assertFalse(remember().isChecked());
    }

    @Test
    public void rememberedLoginStaysWithItsBackendAndUncheckedLoginClearsIt() throws Exception {
        open();
        submit("player1", "secret12", true);
        GameServerStub server = GameServerStub.start();
        server.addAccount("hero8", "secret88");
        useServer("http://127.0.0.1:" + server.port() + "/api/login");
        // A password remembered under the local backend is not offered once loginApi points at a
        // server.
        open();
        assertEquals("", password().getText().toString());
        assertFalse(remember().isChecked());
        assertEquals(null, submit("hero8", "secret88", false));

        useServer("");
        // After the unchecked server login, switching back to local sign-in no longer offers the
        // earlier remembered password.
        open();
        assertEquals("", password().getText().toString());
        assertFalse(remember().isChecked());
    }

    @Test
    public void cancelAndOutsideTapReturnEmptyResult() {
        open();
        card().getChildAt(6).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals("Account.OnLoginResult()", unity());

        open();
        ((ViewGroup) card().getParent()).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals("Account.OnLoginResult()", unity());
    }
}
