package com.baidu.autoupdatesdk;

import java.io.File;

/**
 * Part of the replacement for Baidu's update SDK: a newer version found on the update server.
 */
public class AppUpdateInfo {
    final File apk;

    AppUpdateInfo(File apk) {
        this.apk = apk;
    }
}
