package com.baidu.autoupdatesdk;

/**
 * Part of the replacement for Baidu's update SDK: progress of BDAutoUpdateSDK.cpUpdateDownload.
 */
public interface CPUpdateDownloadCallback {
    void onStart();

    void onPercent(int percent, long rcvLen, long fileSize);

    void onDownloadComplete(String apkPath);

    void onFail(Throwable error, String content);

    void onStop();
}
