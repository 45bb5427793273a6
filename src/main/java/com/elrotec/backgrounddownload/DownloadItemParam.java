/*
 * Holds one download job's URL path, save path, expected size, flags, retry counter and progress
 * bookkeeping, and can be serialized. GenerateNextUrl rotates through the CDN base URLs from
 * SGBackGroundDownloadManager.GetCdnUrls, and IsEnableToGetNextUrl bounds that rotation. Both read
 * the CDN list, so SGBackGroundDownloadManager.Init must have stored it before either is called.
 */
package com.elrotec.backgrounddownload;

import java.io.Serializable;

public class DownloadItemParam implements Serializable
{
    private String              m_UrlRelativePath;
    private String              m_SaveRelativePath;

    // 原始文件大小
    private long                m_FileSize;

    /**
     * Appended to the save path to form the temporary file path, so "a/b.bundle" becomes
     * "a/b.bundle.bgTmp".
     */
    public static final String  k_TmpExt            = ".bgTmp";

    private boolean             m_ContinueDownLoad;
    private boolean             m_IsForceDownload;

    private int                 m_RetryNum          = 0;

    /**
     * Static and shared by every item; SetDownloadParam in the base downloader overwrites it from
     * the "maxRetryNum" key.
     */
    public static int           s_MaxRetryNum       = 2;

    // 下载进度
    private long                m_FinishSize        = 0;

    private float               m_LastProgressTime;

    private long                m_LastDownloadedFileSize;

    public DownloadItemParam( String subPath, String persistentPath, long fileSize, boolean continueDownLoad, boolean isForceDownload )
    {
        m_UrlRelativePath = subPath;
        m_SaveRelativePath  = persistentPath;
        m_FileSize          = fileSize;
        m_ContinueDownLoad  = continueDownLoad;
        m_IsForceDownload   = isForceDownload;
    }

    public String getUrlRelativePath()
    {
        return m_UrlRelativePath;
    }

    public String getSaveRelativePath()
    {
        return m_SaveRelativePath;
    }

    public String getTmpSaveRelativePath()
    {
        return m_SaveRelativePath + k_TmpExt;
    }

    public long getFileSize()
    {
        return m_FileSize;
    }

    public long getFinishSize()
    {
        return m_FinishSize;
    }
    public void setFinishSize( long value )
    {
        m_FinishSize = value;
    }

    public boolean getContinueDownLoad()
    {
        return m_ContinueDownLoad;
    }

    public void setIsForceDownload( boolean value )
    {
        m_IsForceDownload = value;
    }

    public boolean getIsForceDownload()
    {
        return m_IsForceDownload;
    }

    public int getRetryNum()
    {
        return m_RetryNum;
    }

    public boolean IsEnableToGetNextUrl()
    {
        // Allows s_MaxRetryNum full passes over the CDN list. With 2 passes and 3 URLs, retry
        // numbers 0 to 5 are allowed and the seventh attempt is refused.
        return  m_RetryNum < s_MaxRetryNum * SGBackGroundDownloadManager.GetCdnUrls().length;
    }

    public void ReduceRetryNum()
    {
        // Gives back one attempt, so the next GenerateNextUrl maps to the same CDN index as the
        // previous call.
        m_RetryNum--;
    }

    public String GenerateNextUrl()
    {
        // Round-robin choice of CDN: with 3 URLs, retry numbers 0,1,2,3 map to indexes 0,1,2,0.
        // The counter is read before it is incremented, so the first call uses the first URL.
        int index = m_RetryNum % SGBackGroundDownloadManager.GetCdnUrls().length;

        ++m_RetryNum;

        // The full URL is the chosen CDN base joined with this item's relative URL path.
        return SGFileUtil.AppendPath(SGBackGroundDownloadManager.GetCdnUrls()[index], getUrlRelativePath());
    }

    public float getLastProgressTime() {
        return m_LastProgressTime;
    }

    public void setLastProgressTime(float m_LastProgressTime) {
        this.m_LastProgressTime = m_LastProgressTime;
    }

    public long getLastDownloadedFileSize() {
        return m_LastDownloadedFileSize;
    }

    public void setLastDownloadedFileSize(long m_LastDownloadedFileSize) {
        this.m_LastDownloadedFileSize = m_LastDownloadedFileSize;
    }
}
