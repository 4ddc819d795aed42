package com.baidu.autoupdatesdk;

/**
 * Part of the replacement for Baidu's update SDK: a newer version already downloaded.
 */
public class AppUpdateInfoForInstall {
    private final String installPath;

    AppUpdateInfoForInstall(String installPath) {
        this.installPath = installPath;
    }

    public String getInstallPath() {
        return installPath;
    }
}
