package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;

/**
 * Replacement for the support library's FileProvider, which no registry serves: it turns a file
 * under one of the roots named in the provider's android.support.FILE_PROVIDER_PATHS meta-data into
 * a content:// URI. Only the root kinds that res/xml/filepaths.xml uses are read.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider for authority " + authority);
        }
        try (XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)) {
            if (in == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            String path = file.getCanonicalPath();
            String bestName = null;
            String bestPrefix = null;
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = rootOf(context, in.getName());
                if (base == null) {
                    continue;
                }
                String sub = in.getAttributeValue(null, "path");
                String root = new File(base, sub == null ? "" : sub).getCanonicalPath();
                String prefix = root.endsWith("/") ? root : root + "/";
                if ((path + "/").startsWith(prefix) && (bestPrefix == null || prefix.length() > bestPrefix.length())) {
                    bestName = in.getAttributeValue(null, "name");
                    bestPrefix = prefix;
                }
            }
            if (bestPrefix == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            String rest = path.length() < bestPrefix.length() ? "" : path.substring(bestPrefix.length());
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(rest, "/")).build();
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to read " + META_DATA_FILE_PROVIDER_PATHS, e);
        }
    }

    /**
     * Tags such as cache-path and external-cache-path give null and are skipped in this stub,
     * unlike the support library, which maps them to directories.
     */
    private static File rootOf(Context context, String tag) {
        switch (tag) {
            case "files-path":
                return context.getFilesDir();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            case "external-path":
                return Environment.getExternalStorageDirectory();
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
