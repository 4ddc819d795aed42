/*
 * Tests TakePhotoActivity. On start it is expected to open the camera with a FileProvider URI,
 * report either the saved photo's path or an error to Unity, and then finish.
 */
package com.helper.qyj;

import static com.TorviRo.DnG.NativeActivityTest.lastUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {
    /**
     * Takes the activity's next result request and checks that it is an image capture.
     */
    private IntentForResult start(TakePhotoActivity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        return started;
    }

    @Test
    public void startingTakesPhotoIntoReportedFileAndFinishes() {
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        IntentForResult started = start(activity);
        File output = new File(activity.getExternalFilesDir(null), "output_image.jpg");
        assertTrue(output.exists());
        Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // external_files is the name the provider paths give the external files directory, so the
        // photo sits at that root's top level.
        assertEquals("content://com.helper.qyj.DemoFileProvider/external_files/output_image.jpg", uri.toString());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // On RESULT_OK the photo is expected to go to the media scanner and to Main
        // Camera.TakePhoteCompleted before the activity finishes.
        assertEquals("Main Camera.TakePhoteCompleted(" + output.getPath() + ")", lastUnity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPhotoReportsErrorAndFinishes() {
        // Set on NativeTools' static fields before the activity starts, so the cancellation
        // reaches errors.OnError.
        NativeTools._ErrReceiverObjectName = "errors";
        NativeTools._ErrMethodName = "OnError";
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        shadowOf(activity).receiveResult(start(activity).intent, Activity.RESULT_CANCELED, null);
        assertEquals("errors.OnError(未拍照)", lastUnity());
        assertTrue(activity.isFinishing());
    }
}
