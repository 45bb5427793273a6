/*
 * Static bridge called from Unity. UnityInvoke maps a function-name string to a private helper and
 * returns that helper's string result. The helpers read device details, read and write the
 * clipboard, keep a persistent random player id, trigger media scans and restart the app.
 * SaveImageToPhotosAlbum is a separate public entry that writes image bytes into MediaStore and
 * returns a "true|…" or "false|…" string. The helpers use two kinds of context: the static
 * mCurrentContext, which GetImei and RestartApp need set beforehand, and
 * UnityPlayer.currentActivity, which the other helpers use.
 */
package com.elrotec.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.UUID;

public class NativeUtility
{
    private static String TAG = "NativeUtility";
    private static String kSharedPreferencesName = "ADPreferences";
    private static String kPlayerUUID = "PlayerUUID";
    /**
     * Assigned in GamePlayerActivity.onCreate; GetImei and RestartApp read it, so they depend on
     * that activity having been created first.
     */
    public static Context mCurrentContext;

    /**
     * Matching is exact and case-sensitive. Only CopyToClipboard and UpdateAlbum use parameters;
     * the other helpers ignore it. For example, UnityInvoke("GetPhoneBrand", null) returns
     * Build.BRAND.
     */
    public static String UnityInvoke(String funcName, String parameters)
    {

        if ("GetCpuName".equals(funcName))
        {
            return GetCpuName();
        }

        if ("GetImei".equals(funcName))
        {
            return GetImei();
        }

        if ("GetPhoneBrand".equals(funcName))
        {
            return GetPhoneBrand();
        }

        if ("RestartApp".equals(funcName))
        {
            return RestartApp();
        }

        if ("CopyToClipboard".equals(funcName))
        {
            return CopyToClipboard(parameters);
        }

        if ("GetClipboard".equals(funcName))
        {
            return GetClipboard();
        }

        if ("UpdateAlbum".equals(funcName))
        {
            return UpdateAlbum(parameters);
        }

        // Any name not matched above, including null, ends up here and gets an empty string.
        return "";
    }

    /**
     * 将图片字节数组保存到系统相册（Pictures），并触发相册刷新。
     *
     * @param imageBytes 图片数据（PNG/JPEG 均可）
     * @param fileName   建议文件名（不需要路径），可为空时自动生成
     * @return 成功时为 "true|uri"，失败时为 "false|原因"
     */
    public static String SaveImageToPhotosAlbum(byte[] imageBytes, String fileName) {
        if (imageBytes == null || imageBytes.length == 0) {
            return "false|image bytes is empty";
        }
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                return "false|activity is null";
            }

            // Null or empty names become "image_<current millis>.png", so the saved file is
            // treated as PNG.
            if (fileName == null || fileName.length() == 0) {
                fileName = "image_" + System.currentTimeMillis() + ".png";
            }

            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            String mimeType = "image/png";
            // The MIME type comes only from the extension, and the bytes are never inspected:
            // "Shot.JPG" gives image/jpeg, while ".webp" or no extension gives image/png.
            if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")) {
                mimeType = "image/jpeg";
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+：写入公共相册，设置相对路径与 is_pending
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // While IS_PENDING is 1, the new entry stays hidden from other apps; it is cleared
                // only after the bytes are fully written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Android 9 及以下：旧版本兼容路径写入
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            // insert returns null when MediaStore refuses the row, and nothing has been written at
            // that point.
            if (uri == null) {
                return "false|MediaStore insert failed";
            }

            OutputStream os = null;
            try {
                os = resolver.openOutputStream(uri);
                if (os == null) {
                    // 插入后若二次打开流失败，需要清理 uri，避免残留半截记录
                    resolver.delete(uri, null, null);
                    return "false|openOutputStream failed";
                }
                os.write(imageBytes);
                os.flush();
            } catch (Exception e) {
                // A failed write leaves a half-written entry, so it is removed as well.
                resolver.delete(uri, null, null);
                // The finally block closes the stream first; the outer catch then turns the
                // exception into "false|message".
                throw e;
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 写入完成后更新 IS_PENDING = 0，相册才能立刻显示
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing values first sends only IS_PENDING in the update, so the name, type and
                // path set earlier are not written again.
                resolver.update(uri, values, null, null);
            } else {
                // Android 9 及以下依赖媒体扫描广播刷新到相册
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(uri);
                activity.sendBroadcast(scanIntent);
            }

            Toast.makeText(activity, "已保存到相册", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "[NativeUtility](SaveImageToPhotosAlbum) ok: " + uri);
            // The caller can split on the first '|' to get the status and then the content URI.
            return "true|" + uri.toString();
        } catch (Exception e) {
            Log.e(TAG, "[NativeUtility](SaveImageToPhotosAlbum) error: " + e.getMessage());
            // If the exception has no message, the result is "false|null".
            return "false|" + e.getMessage();
        }
    }

    // Bugly 初始化（已禁用）
    public static void InitBuglySDK()
    {
        Log.i(TAG, "[NativeUtility](InitBuglySDK) disabled");
    }

    /**
     * Returns the first /proc/cpuinfo line whose lowercase text contains "hardware", then "&",
     * then Build.HARDWARE. If no line matches, the first part stays empty and the result is "&"
     * plus Build.HARDWARE. A read error returns "".
     */
    private static String GetCpuName()
    {
        try
        {
            String[] cpuInfo = {"", ""};
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);

            String out = reader.readLine();
            while (out != null)
            {
                if (out.toLowerCase().indexOf("hardware") != -1)
                {
                    cpuInfo[0] = out;
                    break;
                }
                out = reader.readLine();
            }

            reader.close();
            cpuInfo[1] = Build.HARDWARE;

            return cpuInfo[0] + "&" + cpuInfo[1];
        }
        catch (Exception e)
        {
            Log.d(TAG, "[NativeUtility](GetCpuName) error: " + e.getMessage());
        }
        return "";
    }

    /**
     * In-memory cache, so prefs are read at most once per process after a value is found.
     */
    private static String imei;

    /**
     * Despite the name, the value is a random UUID string. It is created once, kept in the
     * ADPreferences file under PlayerUUID, and reused on later launches.
     */
    private static String GetImei()
    {
        if (imei != null)
        {
            return imei;
        }

        Context context = NativeUtility.mCurrentContext;
        if (context == null)
        {
            Log.e(TAG, "[NativeUtility](GetImei)" + "context is null");
            // imei is still null at this point, so the caller gets null and a later call retries
            // once a context is set.
            return imei;
        }

        SharedPreferences preferences = context.getSharedPreferences(kSharedPreferencesName, Context.MODE_PRIVATE);
        imei = preferences.getString(kPlayerUUID, "");

        if (imei == null || imei.isEmpty())
        {
            SharedPreferences.Editor editor = preferences.edit();
            UUID uuid = UUID.randomUUID();
            imei = uuid.toString();
            editor.putString(kPlayerUUID, imei);
            // apply writes to disk asynchronously, but the cached field already holds the value,
            // so the next call returns it at once.
            editor.apply();
        }

        Log.i(TAG, "[NativeUtility](GetImei) UUID: " + imei);
        return imei;
    }

    private static String GetPhoneBrand()
    {
        return Build.BRAND;
    }

    /**
     * Returns "true" whether or not the copy went through; any failure is only logged.
     */
    private static String CopyToClipboard(String des)
    {
        try
        {
            Log.i(TAG, "[NativeUtility](CopyToClipboard) des: " + des);
            ClipboardManager cm = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("data", des);
            cm.setPrimaryClip(clipData);
        }
        catch (Exception e)
        {
            Log.e(TAG, "[NativeUtility](CopyToClipboard) error: " + e.getMessage());
        }

        return "true";
    }

    private static String GetClipboard()
    {
        try
        {
            String content = "";
            ClipboardManager cm = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);

            // 检查剪贴板中是否有数据
            if (cm.hasPrimaryClip())
            {
                // 获取剪贴板中的数据
                ClipData clipData = cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ? cm.getPrimaryClip() : null;
                if (clipData != null)
                {
                    // 获取剪贴板数据中的文本
                    content = clipData.getItemAt(0).getText().toString();
                }
            }
            return content;
        }
        catch (Exception e)
        {
            Log.e(TAG, "[NativeUtility](GetClipboard) error: " + e.getMessage());
        }

        return "";
    }

    /**
     * filePath must be a filesystem path; it is turned into a file URI for the scan broadcast. The
     * toast appears before the scan is sent, and "true" is returned even if the broadcast throws.
     */
    private static String UpdateAlbum(String filePath)
    {
        try
        {
            Log.i(TAG, "[NativeUtility](UpdateAlbum) filePath: " + filePath);
            Activity activity = UnityPlayer.currentActivity;
            Toast.makeText(activity, "已保存到相册", Toast.LENGTH_SHORT).show();

            Log.i(TAG, "[NativeUtility](UpdateAlbum) filePath" + filePath);
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(new File(filePath)));
            activity.sendBroadcast(scanIntent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "[NativeUtility](UpdateAlbum) error: " + e.getMessage());
        }

        return "true";
    }

    /**
     * Starts a fresh task at the package's launcher component, then ends the process with
     * System.exit(0), so the null return is normally never reached. mCurrentContext must be set,
     * and the package must have a launch intent.
     */
    private static String RestartApp()
    {

        Intent intent = Intent.makeRestartActivityTask(NativeUtility.mCurrentContext.getPackageManager().getLaunchIntentForPackage(NativeUtility.mCurrentContext.getPackageName()).getComponent());
        NativeUtility.mCurrentContext.startActivity(intent);
        System.exit(0);
        return null;
    }
}
