package com.helper.qyj;

import static com.TorviRo.DnG.NativeActivityTest.lastUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {
    @After
    public void removeOutput() {
        // TakePhoto's file lands in the root folder, as no persistent data path is set there.
        new File("/output_image.jpg").delete();
    }

    @Test
    public void takePhotoReportsToMainCameraAndFinishes() {
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        assertTrue(activity.TakePhoto());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("Main Camera.TakePhoteCompleted(output_image.jpg)", lastUnity());
        assertTrue(activity.isFinishing());
    }
}
