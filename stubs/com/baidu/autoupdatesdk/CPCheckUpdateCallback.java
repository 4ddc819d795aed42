package com.baidu.autoupdatesdk;

/**
 * Part of the replacement for Baidu's update SDK: the answer of BDAutoUpdateSDK.cpUpdateCheck.
 */
public interface CPCheckUpdateCallback {
    void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
