/*
 * An Android service that keeps downloading in the foreground and shows a progress notification.
 * onStartCommand posts a first notification and enters the foreground, using the data-sync type on
 * API 29+. onCreate starts a thread that reads downloaded and total sizes from
 * SGBackGroundDownloadManager every 500 ms and reposts the notification. It calls stopSelf once
 * downloading ends or the activity reference is null. Both paths share the lazily created
 * NotificationManager with its channel and the cached app name.
 */
package com.elrotec.backgrounddownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.velritia.doupo.R;

import java.util.Locale;

public class SgDownloadService extends Service {

    // get notification channel id
    private final String m_ChannelId   = "odin_download_channel";
    // get notification channel name for notification manager
    private final String m_ChannelName = "Odin Background Download";
    // const notification id
    private final int m_NotifyId       = 666;

    private Context     m_Context;
    private String      m_AppName;

    private NotificationManager m_NotificationManager = null;

    public NotificationManager getNotificationManager()
    {
        // Created on first call and then reused by onStartCommand and the polling thread.
        if(m_NotificationManager == null)
        {

            m_NotificationManager = getSystemService(NotificationManager.class);
            // The channel is created once, on first use, with low importance so updates stay
            // quiet. NotificationChannel exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        m_ChannelId, m_ChannelName, NotificationManager.IMPORTANCE_LOW);
                m_NotificationManager.createNotificationChannel(channel);
            }
        }

        return m_NotificationManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        m_Context = this;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Checked before each update; the loop ends when the manager reports no download
                // or the activity reference has been cleared.
                while(SGBackGroundDownloadManager.IsDownloading() && SGBackGroundDownloadManager.s_UnityMainActivity != null)
                {
                    try
                    {
                        long downloadedSize = SGBackGroundDownloadManager.GetDownloadedSize();

                        long allDownloadSize = SGBackGroundDownloadManager.GetAllDownloadSize();

                        // Whole percent: 25 MB of 100 MB gives 2500 / 100 = 25. The multiply
                        // happens before the divide, so integer division keeps the precision.
                        int progress = (int)(downloadedSize * 100 / allDownloadSize);

                        // The notification is rebuilt each pass with the current progress, out of
                        // 100 and not indeterminate.
                        Notification notification = new NotificationCompat.Builder(m_Context, m_ChannelId)
                                .setContentTitle(getAppName())
                                .setContentText(GetContentText())
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentIntent(PendingIntent.getActivity(m_Context, 0, SGBackGroundDownloadManager.s_UnityMainActivity.getIntent(), PendingIntent.FLAG_IMMUTABLE))
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setProgress(100, progress, false)
                                .build();
                        getNotificationManager().notify(m_NotifyId, notification);

                        // 500 ms between progress updates.
                        Thread.sleep(500);
                    }
                    catch ( InterruptedException ex )
                    {
                        Logger.e("[SgDownloadService](onCreate) Exception:" + ex);
                        // When interrupted, the thread exits without reaching stopSelf.
                        return;
                    }
                }

                // Reached only after the loop condition fails, and stops the service.
                stopSelf();

            }
        });
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Without an activity to open from the notification, nothing is posted and startForeground
        // is not called.
        if(SGBackGroundDownloadManager.s_UnityMainActivity != null)
        {
            // Called for its side effect of creating the notification channel before the builder
            // refers to it.
            getNotificationManager();

            Notification notification = new NotificationCompat.Builder(this, m_ChannelId)
                    .setContentTitle(getAppName())
                    .setContentText(GetContentText())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(PendingIntent.getActivity(this, 0, SGBackGroundDownloadManager.s_UnityMainActivity.getIntent(), PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build();

            // Passing a foreground service type is supported from API 29; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(m_NotifyId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                startForeground(m_NotifyId, notification);
        }

        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // starts a new polling thread.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public String getAppName() {

        // The label is looked up once and cached in m_AppName.
        if (m_AppName == null) {

            PackageManager pm = getPackageManager();

            // get application info by package name
            ApplicationInfo info = null;

            try {

                // API 33 added the ApplicationInfoFlags overload; older versions take plain int
                // flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    info = pm.getApplicationInfo(getPackageName(), PackageManager.ApplicationInfoFlags.of(0));
                else
                    info = pm.getApplicationInfo(getPackageName(), 0);

            }
            catch (PackageManager.NameNotFoundException ex){
                // The checked lookup failure is rethrown unchecked, so getAppName needs no throws
                // clause.
                throw new RuntimeException(ex);
            }

            // get app name
            m_AppName = (String)pm.getApplicationLabel(info);
        }

        return m_AppName;
    }

    public String GetContentText(){

        Locale locale = Locale.getDefault();

        String langCode         = locale.getLanguage();
        String regionAreaCode   = locale.getCountry();

        String defaultText = "Background Downloading.";
        String msgChtText  = "後台下載運行中";
        String msgChsText  = "后台下载运行中";

        // Any non-Chinese language gets the English text.
        if ( !"zh".equals(langCode)){
            return defaultText;
        }

        // 中文Languag
        // 香港 台湾 澳门
        if ( "TW".equals(regionAreaCode)    //台湾
                || "HK".equals(regionAreaCode)  //香港
                || "MO".equals(regionAreaCode)) //澳门
        {
            return msgChtText;
        }
        else if ("CN".equals(regionAreaCode)  //中国
                || "SG".equals(regionAreaCode)) //新加坡
        {
            return msgChsText;
        }

        // Chinese with any other region, for example zh-MY, falls back to the English text.
        return  defaultText;
    }
}
