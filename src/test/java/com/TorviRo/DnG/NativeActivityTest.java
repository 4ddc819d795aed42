/*
 * Robolectric tests of NativeActivity's Unity-facing calls: dialogs, message and error routing,
 * camera and gallery photos, gallery saves, WeChatPay checks, the refused-permission prompt and
 * the update check at launch. The tests read Unity messages back from the log under tag "Unity"
 * and expect entries shaped object.method(argument). Each test starts from a freshly launched
 * activity whose error target is errors.OnError. The update server is chosen through the
 * bdupdate.server system property, which the static helpers set and every test clears afterwards.
 * Tests in another package import these static helpers too.
 */
package com.TorviRo.DnG;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    /**
     * Gives each test its own folders for the update server and the gallery source file, and
     * removes them afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private NativeActivity activity;

    @Before
    public void start() {
        activity = launch();
        // Setting this error target first means every later failure shows up as
        // errors.OnError(...), which several tests check with startsWith.
        activity.SetReceiverObjectName("errors", "OnError");
    }

    @After
    public void noServer() {
        // The property is process-wide, so a server left set here would make the next test's
        // launch see an update.
        System.clearProperty("bdupdate.server");
    }

    private NativeActivity launch() {
        // The package's launch intent gives the activity the same intent a launcher start would.
        // Each call builds a new activity, so the update tests get a fresh start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(NativeActivity.class, launch).setup().get();
    }

    public static String lastUnity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only the newest entry is returned, so when one step logs several messages an assertion
        // sees just the last. Gives null when nothing was logged.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void dialogShowsFromAnyThread() throws Exception {
        // ShowDialog is called off the main thread. Joining and then idling the main looper lets
        // anything it posted run before the dialog is looked up.
        Thread unity = new Thread(() -> activity.ShowDialog("Title", "Message"));
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void unityTargetsRouteMessagesAndErrors() {
        // The one-argument setter together with SetMethodName chooses where UnitySendMessage goes.
        // The two-argument form used below chooses the error target, which both
        // NativeTools.SendError and the activity's own SendError report to.
        activity.SetReceiverObjectName("menuControl");
        activity.SetMethodName("OnCompressFinished");
        NativeTools.UnitySendMessage("done");
        assertEquals("menuControl.OnCompressFinished(done)", lastUnity());
        activity.SetReceiverObjectName("errorPanel", "OnFailed");
        NativeTools.SendError("bad");
        assertEquals("errorPanel.OnFailed(bad)", lastUnity());
        activity.SendError("worse");
        assertEquals("errorPanel.OnFailed(worse)", lastUnity());
    }

    @Test
    public void cameraPhotoIsSavedAsJpegAndSent() throws Exception {
        // The trailing slash matters, because the expected file path is this string with
        // output_image.jpg appended directly.
        String path = activity.getExternalFilesDir(null) + "/photos/";
        activity.SetPersistentDataPath(path);
        activity.TakePhoto("camera", "OnPhoto", false);
        File output = new File(path + "output_image.jpg");
        // The test expects TakePhoto to create the output file before any camera result arrives.
        assertTrue(output.exists());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI from the app's FileProvider authority, not a file URI.
        assertEquals("content", uri.getScheme());
        assertEquals("com.TorviRo.DnG.DemoFileProvider", uri.getAuthority());

        // Full-size mode: the camera wrote the file and returns no data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("camera.OnPhoto(" + path + "output_image.jpg)", lastUnity());

        // Thumbnail mode: an 8x6 bitmap in the data extra is expected to be written as JPEG into
        // the same file. The file's first two bytes, 0xFF 0xD8, are the JPEG start marker. The
        // same path is reported again.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        byte[] jpeg = Files.readAllBytes(output.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("camera.OnPhoto(" + path + "output_image.jpg)", lastUnity());
    }

    @Test
    public void galleryPhotoSendsPickedPathOrError() {
        Robolectric.setupContentProvider(UnityHost.PickedImages.class, "media");
        UnityHost.pickedPath = "/sdcard/DCIM/a.jpg";
        activity.TakePhoto("gallery", "OnPicked", true);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());

        // A URI under media resolves through PickedImages to /sdcard/DCIM/a.jpg. A URI under
        // nowhere has no provider and is expected to end at the error target.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("gallery.OnPicked(/sdcard/DCIM/a.jpg)", lastUnity());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/7")));
        assertTrue(lastUnity().startsWith("errors.OnError("));
    }

    @Test
    public void saveImageToGalleryWritesBytesOrSourceAndTellsScanner() throws Exception {
        // Only Pictures is created here. The test expects the Screenshots folder inside it to come
        // from SaveImageToGallery.
        File screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        screenshots.getParentFile().mkdirs();
        // Bytes passed directly are expected to be written as they are. Entry 0 of the broadcasts
        // is the media-scanner request for this first file.
        assertTrue(activity.SaveImageToGallery(null, new byte[]{1, 2, 3}, "a.png"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(screenshots, "a.png").toPath()));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(screenshots, "a.png")), scan.getData());

        File source = temp.newFile("source.png");
        Files.write(source.toPath(), new byte[]{4, 5});
        // With null bytes, the source file's contents, here {4, 5}, are copied instead.
        assertTrue(activity.SaveImageToGallery(source.getPath(), null, "b.png"));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(screenshots, "b.png").toPath()));

        // A source that does not exist makes the call return false and report to errors.OnError.
        assertFalse(activity.SaveImageToGallery(source.getPath() + ".missing", null, "c.png"));
        assertTrue(lastUnity().startsWith("errors.OnError("));
    }

    @Test
    public void weChatPayNeedsWeChatAndFullRequest() {
        // With no payment app installed the call fails, yet OnPaid is already stored in
        // NativeTools._PayMethodName.
        assertFalse(activity.WeChatPay("app", "partner", "prepay", "nonce", "1", "sign", "OnPaid"));
        assertEquals("OnPaid", NativeTools._PayMethodName);
        assertEquals("errors.OnError(未安装微信)", lastUnity());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once the package is installed, the installed-app check passes. An empty prepay id on its
        // own is then expected to fail the request, while the full request succeeds.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        assertFalse(activity.WeChatPay("app", "partner", "", "nonce", "1", "sign", "OnPaid"));
        assertTrue(activity.WeChatPay("app", "partner", "prepay", "nonce", "1", "sign", "OnPaid"));
    }

    @Test
    public void refusedPermissionOffersSettings() {
        // Request code 1 with CAMERA granted and storage denied is expected to show exactly one
        // dialog, titled with the denied permission.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(dialog).getTitle());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Confirming the dialog and then running the main looper is expected to open this
        // package's application-details settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.TorviRo.DnG"), settings.getData());
    }

    /** An update server folder offering game.apk as the given versionCode. */
    public static void server(TemporaryFolder temp, int versionCode) throws Exception {
        // The three-byte apk {7, 7, 7} lets a test tell a fresh download apart from a file already
        // in the cache.
        File folder = temp.newFolder();
        Files.write(new File(folder, "update.properties").toPath(),
                ("versionCode=" + versionCode + "\nversionName=2.0\napk=game.apk\n").getBytes());
        Files.write(new File(folder, "game.apk").toPath(), new byte[]{7, 7, 7});
        // The property is set last, so it only ever points at a folder that is already complete.
        System.setProperty("bdupdate.server", folder.getPath());
    }

    public static void assertInstalls(Application app, File apk) {
        // getNextStartedActivity consumes the intent. The install is expected as a view of the
        // apk's file URI with the Android package-archive MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void newerVersionIsDownloadedThenInstalled() throws Exception {
        server(temp, 2);
        // Drops whatever the launch in start() queued, so the next started activity comes from the
        // launch below.
        shadowOf(app).clearNextStartedActivities();
        // versionCode 2 is expected to count as newer than the installed app, so the apk is
        // downloaded to cache/update/game.apk and then installed.
        launch();
        File downloaded = new File(app.getCacheDir(), "update/game.apk");
        assertInstalls(app, downloaded);
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void downloadedVersionInstallsAtOnce() throws Exception {
        server(temp, 2);
        File downloaded = new File(app.getCacheDir(), "update/game.apk");
        downloaded.getParentFile().mkdirs();
        // A file already at the download path is expected to be installed as it is: its contents
        // stay {1} rather than the server's {7, 7, 7}.
        Files.write(downloaded.toPath(), new byte[]{1});
        launch();
        assertInstalls(app, downloaded);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void noNewerVersionOrNoServerStartsPlainly() throws Exception {
        // versionCode 1 is expected not to count as newer, and a missing server folder is expected
        // to be skipped. Neither launch finishes the activity or starts another one.
        server(temp, 1);
        assertFalse(launch().isFinishing());
        System.setProperty("bdupdate.server", new File(temp.getRoot(), "none").getPath());
        assertFalse(launch().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
