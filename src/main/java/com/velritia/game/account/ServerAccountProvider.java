/*
 * Account provider backed by an HTTP login endpoint. login posts {"account","password"} as JSON to
 * the URL from SdkConfig, requires a 2xx status and a body with code 0 and a data.userId, and
 * returns an Account with the userId, userName and token. On success the account string is saved
 * for getLastAccount. Each failure returns null and leaves a user-facing reason in mLastError,
 * which callers read through getLastError. register always fails. login blocks on the network, so
 * Android rejects it on the main thread.
 */
package com.velritia.game.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.velritia.game.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 服务端账号提供者（登录走后台，注册不在客户端实现）。
 *
 * login：POST JSON 到 SdkConfig.getLoginApi()，成功后记录上次登录账号。
 * register：不在客户端实现，只提示用户通过注册页面注册。
 */
public class ServerAccountProvider implements AccountProvider {

    private static final String TAG = "ServerAccountProvider";
    private static final String PREFS_NAME = "server_account_prefs";
    private static final String KEY_LAST_USER = "last_phone";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /** 最近一次失败原因，供 UI 展示 */
    private volatile String mLastError;

    public ServerAccountProvider(Context context) {
        // Keeping the application context stops the provider from holding an activity alive.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Account register(String account, String password) {
        // 注册不在 Android 客户端内实现
        mLastError = "请通过注册页面注册账号";
        return null;
    }

    @Override
    public Account login(String account, String password) {
        // Reset first, so a stale reason from an earlier attempt is not shown after this one.
        mLastError = null;
        // A missing SdkConfig and an empty URL are both reported as an unconfigured login address.
        String loginUrl = SdkConfig.get() == null ? "" : SdkConfig.get().getLoginApi();
        if (TextUtils.isEmpty(loginUrl)) {
            mLastError = "未配置登录接口地址";
            return null;
        }

        // 请求体：{"account":"xxx","password":"xxx"}
        String bodyJson;
        try {
            JSONObject body = new JSONObject();
            body.put("account", account);
            body.put("password", password);
            bodyJson = body.toString();
        } catch (Exception e) {
            mLastError = "请求构造失败";
            return null;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(loginUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStream os = conn.getOutputStream();
            os.write(bodyJson.getBytes("UTF-8"));
            os.flush();
            os.close();

            int httpCode = conn.getResponseCode();
            // For non-2xx responses the error stream is read and may be null, which readAll turns
            // into "".
            InputStream is = (httpCode >= 200 && httpCode < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            String respText = readAll(is);
            Log.i(TAG, "[login] http=" + httpCode);

            // A non-2xx body is read but discarded; for example, HTTP 500 gives the reason
            // "服务器错误(500)".
            if (httpCode < 200 || httpCode >= 300) {
                mLastError = "服务器错误(" + httpCode + ")";
                return null;
            }

            // 解析统一响应：{"code":0,"msg":"ok","data":{...}}
            JSONObject resp = new JSONObject(respText);
            // A missing code reads as -1 and is treated as failure; the server's msg is shown if
            // present.
            int code = resp.optInt("code", -1);
            if (code != 0) {
                mLastError = resp.optString("msg", "账号或密码错误");
                return null;
            }
            JSONObject data = resp.optJSONObject("data");
            if (data == null) {
                mLastError = "服务器响应异常";
                return null;
            }
            String userId = data.optString("userId", "");
            // userName falls back to the submitted account, and token falls back to "".
            String userName = data.optString("userName", account);
            String token = data.optString("token", "");
            if (userId.isEmpty()) {
                mLastError = "服务器响应缺少userId";
                return null;
            }

            saveLastPhone(account);
            Log.i(TAG, "[login] ok userId=" + userId + " userName=" + userName);
            return new Account(userId, userName, token);
        } catch (Exception e) {
            Log.e(TAG, "[login] error: " + e.getMessage());
            mLastError = "网络错误，请稍后重试";
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public Account getLastAccount() {
        String lastUser = mPrefs.getString(KEY_LAST_USER, "");
        if (TextUtils.isEmpty(lastUser)) return null;
        // Only the saved login name is known here, so userId and token are empty.
        return new Account("", lastUser, "");
    }

    /** 最近一次失败原因（供 UI 展示） */
    public String getLastError() {
        return mLastError;
    }

    private void saveLastPhone(String phone) {
        mPrefs.edit().putString(KEY_LAST_USER, phone).apply();
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = is.read(buf)) > 0) {
            baos.write(buf, 0, len);
        }
        is.close();
        return baos.toString("UTF-8");
    }
}
