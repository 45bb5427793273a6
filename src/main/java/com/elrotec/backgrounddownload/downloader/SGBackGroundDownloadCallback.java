package com.elrotec.backgrounddownload.downloader;

/**
 * Handed in by the host through SGBackGroundDownloadManager.Init and kept by the downloader.
 */
public interface SGBackGroundDownloadCallback
{
}
