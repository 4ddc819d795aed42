/*
 * Robolectric tests of com.helper.qyj's NativeActivity. They reuse the update-server and Unity-log
 * helpers from com.TorviRo.DnG.NativeActivityTest and the PickedImages provider from UnityHost.
 * Each test builds the activity without an explicit intent and sets errors.OnError as its error
 * target. The bdupdate.server property is cleared after every test, so a server set in one never
 * reaches the next. The last test checks that an update found at start and a refused-permission
 * prompt both occur on one activity.
 */
package com.helper.qyj;

import static com.TorviRo.DnG.NativeActivityTest.assertInstalls;
import static com.TorviRo.DnG.NativeActivityTest.lastUnity;
import static com.TorviRo.DnG.NativeActivityTest.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.TorviRo.DnG.UnityHost;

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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private NativeActivity activity;

    @Before
    public void start() {
        // Built with Robolectric's default intent, not the package launch intent.
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        activity.SetReceiverObjectName("errors", "OnError");
    }

    @After
    public void noServer() {
        System.clearProperty("bdupdate.server");
    }

    @Test
    public void dialogShowsFromAnyThread() throws Exception {
        // ShowDialog runs on another thread, and the dialog is looked for only after the main
        // looper has idled.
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
        // The one-argument setter plus SetMethodName choose UnitySendMessage's target. The
        // two-argument setter chooses the target for NativeTools.SendError.
        activity.SetReceiverObjectName("menuControl");
        activity.SetMethodName("OnCompressFinished");
        NativeTools.UnitySendMessage("done");
        assertEquals("menuControl.OnCompressFinished(done)", lastUnity());
        activity.SetReceiverObjectName("errorPanel", "OnFailed");
        NativeTools.SendError("bad");
        assertEquals("errorPanel.OnFailed(bad)", lastUnity());
    }

    @Test
    public void cameraPhotoIsSavedAsJpegAndSent() throws Exception {
        String path = activity.getExternalFilesDir(null) + "/photos/";
        // The path keeps its trailing slash because output_image.jpg is appended to it directly.
        activity.SetPersistentDataPath(path);
        activity.TakePhoto("camera", "OnPhoto", false);
        File output = new File(path + "output_image.jpg");
        // The file is expected to exist before any camera result arrives.
        assertTrue(output.exists());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output URI must use this package's own provider authority.
        assertEquals("com.helper.qyj.DemoFileProvider", uri.getAuthority());

        // Full-size mode: the camera wrote the file and returns no data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("camera.OnPhoto(" + path + "output_image.jpg)", lastUnity());

        // With an 8x6 bitmap in the data extra, the file is expected to be rewritten as JPEG,
        // which starts with byte 0xFF, and the same path is reported again.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals((byte) 0xFF, Files.readAllBytes(output.toPath())[0]);
        assertEquals("camera.OnPhoto(" + path + "output_image.jpg)", lastUnity());
    }

    @Test
    public void galleryPhotoSendsPickedPathOrError() {
        Robolectric.setupContentProvider(UnityHost.PickedImages.class, "media");
        UnityHost.pickedPath = "/sdcard/DCIM/a.jpg";
        activity.TakePhoto("gallery", "OnPicked", true);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("gallery.OnPicked(/sdcard/DCIM/a.jpg)", lastUnity());
        // A URI under nowhere has no provider, so the pick is expected to be reported as an error.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/7")));
        assertTrue(lastUnity().startsWith("errors.OnError("));
    }

    @Test
    public void saveImageToGalleryWritesBytesOrSourceAndTellsScanner() throws Exception {
        File screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        // Only Pictures is made here. The Screenshots folder inside it is expected to come from
        // SaveImageToGallery.
        screenshots.getParentFile().mkdirs();
        File source = temp.newFile("source.png");
        Files.write(source.toPath(), new byte[]{4, 5});
        // With null bytes the source file is copied. The first broadcast is expected to be the
        // scan request for the copy.
        assertTrue(activity.SaveImageToGallery(source.getPath(), null, "b.png"));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(screenshots, "b.png").toPath()));
        assertEquals(Uri.fromFile(new File(screenshots, "b.png")), shadowOf(app).getBroadcastIntents().get(0).getData());

        // A missing source returns false and reports to errors.OnError.
        assertFalse(activity.SaveImageToGallery(source.getPath() + ".missing", null, "c.png"));
        assertTrue(lastUnity().startsWith("errors.OnError("));
    }

    @Test
    public void weChatPayNeedsWeChatAndFullRequest() {
        // Without the package installed the call fails, but OnPaid is still stored as the pay
        // callback name.
        assertFalse(activity.WeChatPay("app", "partner", "prepay", "nonce", "1", "sign", "OnPaid"));
        assertEquals("OnPaid", NativeTools._PayMethodName);
        assertEquals("errors.OnError(未安装微信)", lastUnity());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // With the package installed, an empty prepay id alone is expected to fail the request.
        assertFalse(activity.WeChatPay("app", "partner", "", "nonce", "1", "sign", "OnPaid"));
        assertTrue(activity.WeChatPay("app", "partner", "prepay", "nonce", "1", "sign", "OnPaid"));
    }

    @Test
    public void updateAtStartAndRefusedPermissionPromptAreJoined() throws Exception {
        // versionCode 2 is expected to be newer than the app, so building the activity downloads
        // and installs the apk.
        server(temp, 2);
        // Clears intents queued by the activity from start(), so assertInstalls reads the one from
        // this build.
        shadowOf(app).clearNextStartedActivities();
        NativeActivity started = Robolectric.buildActivity(NativeActivity.class).setup().get();
        assertInstalls(app, new File(app.getCacheDir(), "update/game.apk"));

        // The same activity then handles a denied CAMERA result and is expected to show a prompt
        // titled with that permission.
        started.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.CAMERA, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
