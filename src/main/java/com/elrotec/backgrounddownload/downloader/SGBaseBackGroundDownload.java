/*
 * An abstract base for downloaders. It holds tuning values whose defaults come from the
 * constructor and which SetDownloadParam can overwrite from a JSON string, along with the host
 * activity, the persistent root path and the callback. It declares the operations that
 * SGBackGroundDownloadManager forwards, and its helpers check for Wi-Fi, read file sizes on disk,
 * format readable sizes and return the timeout. Subclasses read the protected fields directly.
 */
package com.elrotec.backgrounddownload.downloader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrotec.backgrounddownload.DownloadItemParam;
import com.elrotec.backgrounddownload.Logger;
import com.elrotec.backgrounddownload.SGBackGroundDownloadManager;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SGBaseBackGroundDownload
{
    protected float                         m_SilentIntervalTime;
    protected long                          m_SilentBatchSize;
    protected float                         m_CurrentIntervalTime;
    protected long                          m_CurrentBatchSize;
    protected float m_DeltaTimeFromStartUp;

    /**
     * Starts true and is later set from the "isFocus" key.
     */
    protected boolean                       m_IsFocus              = true;
    protected boolean                       m_Allow4GDownload;

    // muti-Thred count
    protected int                           m_MaxDownloadingCount;

    // Max RequestCount Per Frame
    protected int                           m_MaxRequestsPerFrame ;

    // 限速
    protected int                           m_SpeedLimit;
    protected long                          m_NeedSpeedLimitFileSize;

    protected int                       m_MaxForceDownloadingCount;


    protected Activity                      m_UnityMainActivity;
    private ConnectivityManager             m_ConnectivityManager;
    protected String                        m_PersistentPath;

    protected SGBackGroundDownloadCallback  m_SGBackGroundDownloadCallback;

    private float   m_Timeout;
    protected int   m_TimeoutMillis;
    protected long  m_TimeoutBytes;

    public SGBaseBackGroundDownload( Activity activity, String persistentPath, SGBackGroundDownloadCallback calback )
    {
        // These defaults hold until SetDownloadParam succeeds: 100 forced downloads, a 1 MB speed
        // limit and threshold, 5 concurrent downloads and 5 requests per frame.
        m_MaxForceDownloadingCount = 100;
        m_SpeedLimit        = 1 * SGBackGroundDownloadManager.k_MB;
        m_NeedSpeedLimitFileSize = 1 * SGBackGroundDownloadManager.k_MB;
        m_MaxDownloadingCount = 5;
        m_MaxRequestsPerFrame = 5;
        m_UnityMainActivity = activity;
        // Obtained once from the activity and reused by IsWifiState.
        m_ConnectivityManager = (ConnectivityManager)activity.getSystemService( Context.CONNECTIVITY_SERVICE );
        m_PersistentPath = persistentPath;
        m_SGBackGroundDownloadCallback = calback;
    }

    public void SetDownloadParam( String downloadParam )
    {
        try
        {
            Logger.d1("[SGBaseBackGroundDownload](SetDownloadParam) :" + downloadParam);

            // Every key below is required; the typed getters throw JSONException when a key is
            // missing or cannot be converted.
            JSONObject jData = new JSONObject( downloadParam );

            // Fields are assigned in order, and the exception is caught below and only printed. A
            // failure part way through leaves the earlier fields updated and the later ones at
            // their previous values.
            m_Allow4GDownload               = jData.getBoolean("allow4GDownload");
            m_IsFocus                       = jData.getBoolean("isFocus");
            m_MaxDownloadingCount           = jData.getInt("maxBackgroundDownloadRequestNum");
            m_SilentIntervalTime            = (float)jData.getDouble("silentIntervalTime");
            m_SilentBatchSize               = jData.getLong("silentBatchSize");
            m_SpeedLimit                    = jData.getInt("perSpeedLimit");
            m_NeedSpeedLimitFileSize        = jData.getLong("needSpeedLimitFileSize");
            m_TimeoutMillis                 = jData.getInt("timeoutMillis");
            // Seconds derived from milliseconds: 15000 gives 15.0f.
            m_Timeout                       = m_TimeoutMillis / 1000f;
            m_TimeoutBytes                  = jData.getLong("timeoutBytes");

            m_MaxRequestsPerFrame           = jData.getInt("maxRequestsPerFrame");
            // This writes the static retry bound that every DownloadItemParam shares.
            DownloadItemParam.s_MaxRetryNum = jData.getInt("maxRetryNum");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    abstract public void StartDownload( DownloadItemParam[] params );

    abstract public void StopDownload();

    abstract public void ForceDownload( DownloadItemParam forceDownloadParam, boolean isSilent );

    abstract public boolean CancelDownload( String persistentPath );

    abstract public boolean IsDownloading();

    abstract public boolean IsDownloading( String persistentPath );

    abstract public boolean IsWaitDownload( String persistentPath );

    abstract public boolean IsStartByByteArray();

    abstract public long GetDownloadedSize();

    abstract public long GetAllDownloadSize();

    abstract public long QueryDownloadedSize( String persistentPath, boolean bAppendPath );

    abstract public String GetDebugInfo();

    abstract public boolean WaitForCompletionHandler( String persistentPath );

    protected boolean IsWifiState()
    {
        NetworkInfo activeNetwork = m_ConnectivityManager.getActiveNetworkInfo();
        // Only Wi-Fi counts: no active network, mobile data or any other type gives false.
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    protected long GetFileSize( String path )
    {
        long size = 0;

        File        file = new File( path );
        // A missing path gives 0 instead of an exception.
        if( file.exists() )
            size = file.length();

        return size;
    }

    protected String FormatFileSize( long fileSize )
    {
        // Zero and negative sizes return here, which also keeps log10 away from non-positive
        // input.
        if ( fileSize <= 0 )
            return "0 B";

        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };

        // Chooses the unit by powers of 1024: for 1536, log10(1536)/log10(1024) is about 1.06,
        // which truncates to 1, giving KB.
        int digitGroups = (int) ( Math.log10( fileSize ) / Math.log10( 1024 ) );

        // Groups thousands and keeps up to two decimals, so 1536 gives "1.5 KB" and 1310720 gives
        // "1.25 MB".
        return new DecimalFormat("#,##0.##").format(fileSize / Math.pow( 1024, digitGroups )) + " " + units[digitGroups];
    }

    protected float GetTimeOut()
    {
        // In seconds; stays 0 until SetDownloadParam succeeds.
        return m_Timeout;
    }
}
