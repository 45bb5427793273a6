/*
 * The game's Unity activity. onCreate configures the runtime before starting the keep-alive
 * service. showLogin records which Unity object asked and starts the login screen for a result.
 * onActivityResult turns that result into JSON and sends it to the recorded object.
 */
package com.velritia.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elrotec.android.ForegroundService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's Unity activity: configures the runtime trust and realm routes, keeps the connection
 * service alive, and opens the login screen for Unity.
 */
public class GameActivity extends UnityPlayerActivity {
    private static final String TAG = "GameActivity";
    private static final int REQUEST_LOGIN = 1001;

    /**
     * Set by showLogin and read when the login result returns; only the latest caller is kept.
     */
    private String mLoginGameObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirstEntryRuntime.configure(this);
        startService(new Intent(this, ForegroundService.class));
    }

    /** Called by Unity; the result comes back as gameObject.OnLoginResult(json), or "" on cancel. */
    public void showLogin(String gameObject) {
        mLoginGameObject = gameObject;
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests are ignored.
        if (requestCode != REQUEST_LOGIN) return;
        // Stays empty on cancel, on missing data or on a JSON failure, so Unity gets a reply in
        // every case.
        String result = "";
        if (resultCode == RESULT_OK && data != null) {
            try {
                // An absent extra reads as null, and org.json's put with a null value leaves that
                // key out.
                result = new JSONObject()
                        .put("userId", data.getStringExtra("userId"))
                        .put("userName", data.getStringExtra("userName"))
                        .put("token", data.getStringExtra("token"))
                        .toString();
            } catch (JSONException e) {
                Log.e(TAG, "[onActivityResult] " + e.getMessage());
            }
        }
        UnityPlayer.UnitySendMessage(mLoginGameObject, "OnLoginResult", result);
    }
}
