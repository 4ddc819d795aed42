package com.baidu.autoupdatesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Replacement for Baidu's update SDK, whose service can't be had here. The update server is a
 * folder named by the system property bdupdate.server, holding update.properties (versionCode,
 * versionName, apk = a file in that folder). Downloads go to the app's cache folder update/.
 * Callbacks run on the caller's thread.
 */
public class BDAutoUpdateSDK {

    public static void cpUpdateCheck(Context context, CPCheckUpdateCallback callback, boolean silence) {
        String server = System.getProperty("bdupdate.server");
        Properties update = new Properties();
        int offered = 0;
        int installed = 0;
        if (server != null) {
            try (InputStream in = new FileInputStream(new File(server, "update.properties"))) {
                update.load(in);
                offered = Integer.parseInt(update.getProperty("versionCode", "0").trim());
                installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                offered = 0;
            }
        }
        if (offered <= installed) {
            callback.onCheckUpdateCallback(null, null);
            return;
        }
        String apk = update.getProperty("apk", "").trim();
        File downloaded = new File(updateDir(context), apk);
        if (downloaded.isFile()) {
            callback.onCheckUpdateCallback(null, new AppUpdateInfoForInstall(downloaded.getAbsolutePath()));
        } else {
            callback.onCheckUpdateCallback(new AppUpdateInfo(new File(server, apk)), null);
        }
    }

    public static void cpUpdateDownload(Context context, AppUpdateInfo info, CPUpdateDownloadCallback callback) {
        File dir = updateDir(context);
        File target = new File(dir, info.apk.getName());
        callback.onStart();
        long fileSize = info.apk.length();
        long received = 0;
        byte[] buffer = new byte[8192];
        dir.mkdirs();
        try (InputStream in = new FileInputStream(info.apk); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                received += n;
                callback.onPercent((int) (received * 100 / Math.max(fileSize, 1)), received, fileSize);
            }
        } catch (IOException e) {
            target.delete();
            callback.onFail(e, e.getMessage());
            return;
        }
        callback.onDownloadComplete(target.getAbsolutePath());
    }

    private static File updateDir(Context context) {
        return new File(context.getCacheDir(), "update");
    }

    public static void cpUpdateInstall(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
