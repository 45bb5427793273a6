/*
 * Keeps the app process in the foreground by posting a persistent, low-importance notification
 * while this started service runs. Each onStartCommand registers the channel where the platform
 * has channels, builds a notification whose tap reopens UnityPlayerActivity, passes it to
 * startForeground and raises a static flag that isRunning reports. onDestroy lowers the flag
 * again. The service cannot be bound, so it is driven only by start and stop requests.
 */
package com.elrotec.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayerActivity;

public class ForegroundService extends Service {
    private static final String TAG = "ForegroundService";
    private static final String CHANNEL_ID = "SocketKeepAliveChannel";
    /**
     * startForeground rejects an id of 0, so this must stay non-zero; repeated starts reuse it and
     * replace the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static, so every instance in the process shares it; it is true from the first start command
     * until onDestroy.
     */
    private static boolean isServiceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ForegroundService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ForegroundService started");
        
        // 创建通知渠道（Android 8.0及以上）
        createNotificationChannel();
        
        // 创建通知
        Notification notification = createNotification();
        
        // 启动前台服务
        startForeground(NOTIFICATION_ID, notification);
        
        isServiceRunning = true;
        
        // START_STICKY: 服务被系统杀死后会自动重启
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "ForegroundService destroyed");
        isServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives bindService callers no interface.
        return null;
    }

    /**
     * 创建通知渠道（Android 8.0及以上需要）
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Socket Keep Alive",
                NotificationManager.IMPORTANCE_LOW  // 低优先级，不会有声音
            );
            channel.setDescription("保持Socket连接活跃");
            channel.setShowBadge(false);  // 不显示角标
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Runs on every start command; registering an id that already exists does not add a
            // second channel.
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        // 点击通知时跳转到游戏Activity
        Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);
        // FLAG_IMMUTABLE exists only from API 23. With request code 0 and FLAG_UPDATE_CURRENT,
        // each call reuses one PendingIntent instead of stacking new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE 
                : PendingIntent.FLAG_UPDATE_CURRENT
        );

        // On API 26 and later this id must match the channel registered above, or startForeground
        // rejects the notification.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("游戏连接保持中")
            .setContentText("正在保持网络连接...")
            .setSmallIcon(android.R.drawable.ic_dialog_info) // 使用系统图标，可以替换为自己的图标
            .setContentIntent(pendingIntent)
            .setOngoing(true)  // 不可滑动删除
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
    }

    /**
     * 检查服务是否在运行
     */
    public static boolean isRunning() {
        return isServiceRunning;
    }
}
