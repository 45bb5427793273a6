/*
 * A downloader whose operations only log or return constants. It starts no transfers, reports zero
 * sizes and no download in progress, and accepts every cancel. With it in place,
 * SgDownloadService's polling loop sees IsDownloading false and the service stops itself.
 */
package com.elrotec.backgrounddownload.downloader;

import android.app.Activity;
import android.util.Log;

import com.elrotec.backgrounddownload.DownloadItemParam;

public class SGHmBackGroundDownload extends SGBaseBackGroundDownload {

    private static final String TAG = "SGHmBackGroundDownload";

    public SGHmBackGroundDownload(Activity activity, String persistentPath, SGBackGroundDownloadCallback calback) {
        // The base constructor still stores the activity, path, callback and connectivity manager,
        // so SetDownloadParam and the inherited helpers work.
        super(activity, persistentPath, calback);
        Log.i(TAG, "[SGHmBackGroundDownload] no-op impl");
    }

    @Override
    public void ForceDownload(DownloadItemParam forceDownloadParam, boolean isSilent) {
        Log.i(TAG, "[ForceDownload] no-op " + forceDownloadParam.getUrlRelativePath());
    }

    @Override
    public String GetDebugInfo() {
        return "";
    }

    @Override
    public void StartDownload(DownloadItemParam[] params) {
        // Logs only for a non-empty array; null or empty input is silent.
        if (params != null && params.length > 0) {
            Log.i(TAG, "[StartDownload] no-op, items=" + params.length);
        }
    }

    @Override
    public void StopDownload() {
        Log.i(TAG, "[StopDownload] no-op");
    }

    @Override
    public boolean CancelDownload(String saveRelativePath) {
        // Reports success for any path, although nothing was ever queued.
        return true;
    }

    @Override
    public long GetAllDownloadSize() {
        return 0;
    }

    @Override
    public long GetDownloadedSize() {
        return 0;
    }

    @Override
    public boolean IsDownloading() {
        // Returning false here also makes the manager's IsDownloadingByArray false.
        return false;
    }

    @Override
    public boolean IsDownloading(String saveRelativePath) {
        return false;
    }

    @Override
    public boolean IsStartByByteArray() {
        return false;
    }

    @Override
    public boolean IsWaitDownload(String saveRelativePath) {
        return false;
    }

    @Override
    public long QueryDownloadedSize(String persistentPath, boolean bAppendPath) {
        return 0;
    }

    @Override
    public boolean WaitForCompletionHandler(String saveRelativePath) {
        // Always false, whatever path is asked about.
        return false;
    }
}
