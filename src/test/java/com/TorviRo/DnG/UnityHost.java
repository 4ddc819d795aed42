/*
 * Replays a script of Unity calls against a Robolectric-built activity and prints, after each
 * step, whatever that step produced, so the output reads as a transcript. Script lines that stand
 * for the device answer the activity using the camera and pick intents that report last saw. Every
 * other line is sent through reflection to a public method of the activity. PickedImages serves
 * gallery queries from the static pickedPath, which the gallery line sets before delivering its
 * result.
 */
package com.TorviRo.DnG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The example that plays Unity's part, started as
 * {@code mvn -q test -Dtest=UnityHost -Dcalls=FILE [-Dactivity=CLASS]}. Each line of FILE is one of
 * Unity's calls, {@code Method|arg|arg...}, made on the activity by name and argument count; the
 * lines camera, camera|W|H, cancel, gallery|PATH and permission|NAME|granted (or denied) do the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Kept static because Robolectric creates PickedImages itself. Tests in other classes also set
     * it directly.
     */
    public static String pickedPath;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts of log entries, dialogs and broadcasts already printed, so report prints only the new
     * ones from lists that keep growing for the whole run.
     */
    private int logs, dialogs, broadcasts;
    /**
     * The last image-capture and pick intents that report saw. The device lines answer with these,
     * and they stay null until such an intent has been reported.
     */
    private Intent camera, pick;

    /** The device's media store, as far as a gallery pick reads it: the picked image's DATA column. */
    public static class PickedImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI, projection or selection, returns one row holding
            // pickedPath.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{pickedPath});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void run() throws Exception {
        // Pictures is created up front, so scripted SaveImageToGallery calls have a parent folder
        // to write under.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        String name = System.getProperty("activity");
        // Without -Dactivity the manifest's launcher activity is used. With it, the named class
        // starts from an explicit intent.
        Intent launch = name == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Registered after the activity is built and before any script line runs.
        Robolectric.setupContentProvider(PickedImages.class, "media");
        // The trailing slash lets a line such as SetPersistentDataPath|{persistentDataPath} pass a
        // folder that file names can be appended to directly.
        String persistentDataPath = activity.getExternalFilesDir(null).getAbsolutePath() + "/";
        System.out.println("started " + type.getName());
        report(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            // Limit -1 keeps trailing empty fields: ShowDialog|Title| splits into ShowDialog,
            // Title and an empty string, and so reaches the two-argument method.
            String[] part = line.replace("{persistentDataPath}", persistentDataPath).split("\\|", -1);
            // Checking the length keeps camera|W|H out of this branch. A bare camera line means
            // the camera wrote the full-size file and returned no data.
            if (part[0].equals("camera") && part.length == 1) {
                shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
            } else if (part[0].equals("cancel")) {
                // Answers the last capture intent with RESULT_CANCELED.
                shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
            } else if (part[0].equals("camera")) {
                // For camera|8|6, an 8x6 bitmap goes back as the thumbnail in the data extra.
                Bitmap picture = Bitmap.createBitmap(Integer.parseInt(part[1]), Integer.parseInt(part[2]), Bitmap.Config.ARGB_8888);
                shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
            } else if (part[0].equals("gallery")) {
                // Set before the result, so the PickedImages query made while handling it returns
                // this path.
                pickedPath = part[1];
                shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                        new Intent().setData(Uri.parse("content://media/external/images/media/1")));
            } else if (part[0].equals("permission")) {
                // Answers request code 1 for a single permission. Any third field other than
                // granted counts as denied.
                activity.onRequestPermissionsResult(1, new String[]{part[1]}, new int[]{part[2].equals("granted")
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            } else {
                call(activity, part);
            }
            // Runs after every line, so each step's effects print right under it.
            report(activity);
        }
    }

    /**
     * Uses the first public method, inherited ones included, whose name and parameter count match.
     * When overloads share both, the choice depends on getMethods' unspecified order. Exceptions
     * thrown by the method are printed and the run goes on. Conversion errors, and invoke's own
     * IllegalArgumentException, stop the run.
     */
    private static void call(Activity activity, String[] part) throws Exception {
        for (Method method : activity.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(part[0]) || types.length != part.length - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) args[i] = convert(part[i + 1], types[i]);
            try {
                Object result = method.invoke(activity, args);
                // Void methods print nothing. Others print their result, for example returned true
                // from a successful SaveImageToGallery.
                if (method.getReturnType() != void.class) System.out.println("  returned " + result);
            } catch (InvocationTargetException e) {
                System.out.println("  threw " + e.getCause());
            }
            return;
        }
        System.out.println("  no method " + part[0] + " with " + (part.length - 1) + " arguments");
    }

    private static Object convert(String arg, Class<?> type) throws IOException {
        // The word null gives null for any type. For a primitive parameter, invoke then throws
        // IllegalArgumentException.
        if (arg.equals("null")) return null;
        // Any text other than true, ignoring case, parses as false. An int that does not parse
        // throws NumberFormatException.
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        if (type == int.class) return Integer.parseInt(arg);
        // A byte[] argument is a file path, and the file's contents are passed. Every other type
        // gets the raw string.
        if (type == byte[].class) return Files.readAllBytes(Paths.get(arg));
        return arg;
    }

    /** Prints what the last step left: Unity messages, dialogs, started intents and broadcasts. */
    private void report(Activity activity) {
        // Idling first runs work posted to the main thread, such as dialogs shown from other
        // threads, before anything is collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (; logs < unity.size(); logs++) System.out.println("  unity " + unity.get(logs).msg);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            AlertDialog dialog = (AlertDialog) shown.get(dialogs);
            System.out.println("  dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        // getNextStartedActivity consumes each intent, so no counter is needed. Capture and pick
        // intents are also kept for the device lines.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) camera = i;
            if (Intent.ACTION_PICK.equals(i.getAction())) pick = i;
            System.out.println("  intent " + i.getAction() + " " + i.getData()
                    + (i.hasExtra(MediaStore.EXTRA_OUTPUT) ? " output " + i.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : ""));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) System.out.println("  broadcast " + sent.get(broadcasts).getAction() + " " + sent.get(broadcasts).getData());
        if (activity.isFinishing()) System.out.println("  activity finished");
    }
}
