/*
 * A static facade that keeps one downloader, the CDN URL list and the host activity in static
 * fields and forwards each call to the downloader. Init must run first, because the other methods
 * use s_BackGroudDownload directly; only IsDownloading() tolerates it being null. StartDownload
 * decodes a byte array of items, hands them to the downloader and then starts SgDownloadService,
 * which polls this class for progress. StopDownload stops that service before it stops the
 * downloader.
 */
package com.elrotec.backgrounddownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.elrotec.backgrounddownload.downloader.SGBackGroundDownloadCallback;
import com.elrotec.backgrounddownload.downloader.SGBaseBackGroundDownload;
import com.elrotec.backgrounddownload.downloader.SGHmBackGroundDownload;

public class SGBackGroundDownloadManager
{
    public static Activity                          s_UnityMainActivity;

    private static String[]                         s_CdnUrl;

    private static SGBaseBackGroundDownload         s_BackGroudDownload;

    /**
     * Bytes in one mebibyte, 1024 * 1024.
     */
    public final static int                         k_MB                    = 1048576;

    public final static int                         k_DownloadRetryCount    = 5;

    /**
     * 30 seconds expressed in milliseconds; it is not final, so it can be changed at runtime.
     */
    public static long                              k_CallTimeOutMillis     = 30 * 1000;

    public static boolean IsSupportBackGroundDownload()
    {
        // True on API level 23 (Marshmallow) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void Init( Activity activity, String[] cdnUrl, String persistentPath, SGBackGroundDownloadCallback calback )
    {
        s_UnityMainActivity = activity;

        s_CdnUrl = cdnUrl;

        // The downloader created here is always SGHmBackGroundDownload.
        s_BackGroudDownload = new SGHmBackGroundDownload( activity, persistentPath, calback );
    }

    public static void SetDownloadParam( String downloadParam )
    {
        s_BackGroudDownload.SetDownloadParam( downloadParam );
    }

    public static void ForceDownload( String subPath, String persistentPath, long fileSize, boolean continueDownLoad, boolean isSilent )
    {
        // The force flag is set to true here, while items decoded by StartDownload get false.
        DownloadItemParam param = new DownloadItemParam( subPath, persistentPath, fileSize, continueDownLoad, true );

        s_BackGroudDownload.ForceDownload( param, isSilent );
    }

    // 更新下载列表
    public static void StartDownload( byte[] params )
    {
        DownloadItemParam[] itemParams = DeserializeDownloadParams( params );

        s_BackGroudDownload.StartDownload( itemParams );

        // The service's polling loop ends as soon as IsDownloading() is false, so the downloader
        // receives its items before the service is started.
        s_UnityMainActivity.startService( new Intent( s_UnityMainActivity, SgDownloadService.class ) );
    }

    // 取消某个下载
    public static boolean CancelDownload( String persistentPath )
    {
        return s_BackGroudDownload.CancelDownload( persistentPath );
    }

    // 停止下载管理
    public static void StopDownload()
    {
        s_UnityMainActivity.stopService( new Intent( s_UnityMainActivity, SgDownloadService.class ) );
        s_BackGroudDownload.StopDownload();
    }

    public static boolean IsDownloadingByArray()
    {
        // True only when a download is running and it was started from a byte array.
        return s_BackGroudDownload.IsDownloading() && s_BackGroudDownload.IsStartByByteArray();
    }

    public  static boolean IsDownloading()
    {
        // This null check lets the service's polling thread call this method even if Init has not
        // run.
        if ( s_BackGroudDownload != null )
        {
            return s_BackGroudDownload.IsDownloading();
        }

        return false;
    }

    // 查询某个文件时候在下载
    public static boolean IsDownloading ( String persistentPath )
    {
        return s_BackGroudDownload.IsDownloading( persistentPath );
    }

    // 等待下载的文件
    public static boolean IsWaitDownload( String persistentPath )
    {
        return s_BackGroudDownload.IsWaitDownload( persistentPath );
    }

    public static long GetDownloadedSize()
    {
        return s_BackGroudDownload.GetDownloadedSize();
    }

    public static long GetAllDownloadSize()
    {
        return s_BackGroudDownload.GetAllDownloadSize();
    }

    public static long QueryDownloadedSize( String subPath, boolean bAppendPath )
    {
        return s_BackGroudDownload.QueryDownloadedSize( subPath, bAppendPath );
    }

    public static boolean WaitForCompletionHandler( String savePersistentPath )
    {
        return s_BackGroudDownload.WaitForCompletionHandler( savePersistentPath );
    }


    public static String GetDebugInfo()
    {
        return s_BackGroudDownload.GetDebugInfo();
    }

    public static DownloadItemParam[] DeserializeDownloadParams( byte[] params )
    {
        ByteDataReader reader = new ByteDataReader( params );

        // Byte layout: one int count, then per item a string sub path, a string save path, a long
        // file size and a boolean continue flag. The read order must match the writer's order, and
        // a count of 0 yields an empty array.
        int downloadCount = reader.readInt();

        DownloadItemParam[] result = new DownloadItemParam[downloadCount];

        // 反序列化下载参数
        for ( int i = 0; i<downloadCount; ++i )
        {
            String subPath          = reader.readString();
            String persistentPath   = reader.readString();
            long fileSize           = reader.readLong();
            boolean continueDownLoad = reader.readBoolean();

            // Items from the byte list are never forced; only ForceDownload sets that flag.
            result[i] = new DownloadItemParam( subPath, persistentPath, fileSize, continueDownLoad, false );
        }

        return result;
    }

    public static String[] GetCdnUrls()
    {
        // Returns the array stored by Init, or null before Init runs.
        return s_CdnUrl;
    }
}
