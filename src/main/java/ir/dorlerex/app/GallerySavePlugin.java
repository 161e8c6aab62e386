/*
 * Copies a photo or video into the shared gallery album for a Capacitor web caller. `save` asks
 * for the storage permission only on releases before Q, then `doSave` fixes the file name and MIME
 * type on the calling thread and hands the work to a new thread. That thread gets a source file:
 * base64 data is decoded to a cache file, a path is resolved, or a content URI is copied to cache.
 * It checks the file, writes it through MediaStore (Q and later) or into the public directory
 * (earlier), and resolves or rejects the call on the UI thread. Temporary copies are deleted in
 * every outcome.
 */
package ir.dorlerex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The "storage" alias maps to WRITE_EXTERNAL_STORAGE, which `save` checks only below Q.
 */
@CapacitorPlugin(
    name = "GallerySave",
    permissions = {
        @Permission(
            alias = "storage",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        )
    }
)
public class GallerySavePlugin extends Plugin {

    private static final String TAG = "GallerySave";
    // Subfolder created under Pictures for photos or Movies for videos.
    private static final String ALBUM = "Dorlerex";

    @PluginMethod
    public void save(PluginCall call) {
        // From Q on, MediaStore inserts need no storage permission, so the check is skipped. Below
        // Q, a missing grant parks the call until `storagePermsCallback` runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getPermissionState("storage") != PermissionState.GRANTED) {
                requestPermissionForAlias("storage", call, "storagePermsCallback");
                return;
            }
        }
        doSave(call);
    }

    // Runs after the user answers the permission prompt. A denial rejects the call, and a grant
    // continues with the same call.
    @PermissionCallback
    private void storagePermsCallback(PluginCall call) {
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            call.reject("storage permission denied");
            return;
        }
        doSave(call);
    }

    private void doSave(PluginCall call) {
        String pathParam = call.getString("path");
        String base64Param = call.getString("data");
        String mediaKind = call.getString("mediaKind", "photo");
        String nameParam = call.getString("fileName");
        String mimeParam = call.getString("mimeType");

        // Any `mediaKind` other than "video" (case-insensitive), including a missing one, is
        // treated as a photo.
        boolean isVideo = "video".equalsIgnoreCase(mediaKind);
        if (nameParam != null) {
            // Keeps only the last path segment, so "../x/img.png" becomes "img.png". "." and ".."
            // are blanked and then replaced by the generated default below.
            nameParam = new File(nameParam).getName();
            if (".".equals(nameParam) || "..".equals(nameParam)) {
                nameParam = "";
            }
        }
        if (nameParam == null || nameParam.isEmpty()) {
            // Example: at 1700000000000 ms a video gets "dorlerex_1700000000000.mp4".
            nameParam = "dorlerex_" + System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg");
        }
        // An explicit mimeType wins even when it disagrees with the file extension.
        String mime = (mimeParam == null || mimeParam.isEmpty())
            ? guessMime(nameParam, isVideo)
            : mimeParam;

        final String fileName = nameParam;

        new Thread(() -> {
            File source = null;
            // Only a temp file, decoded from base64 or copied from a content URI, is deleted in
            // finally, and a file given by path is left in place.
            File cleanup = null;
            try {
                // When both are given, `data` takes precedence over `path`.
                if (base64Param != null && !base64Param.isEmpty()) {
                    source = writeTempFromBase64(base64Param, fileName);
                    cleanup = source;
                } else if (pathParam != null && !pathParam.isEmpty()) {
                    source = resolveSourceFile(pathParam);
                    // Content URIs are copied to a cache file, so that copy is deleted. A string
                    // with the `_capacitor_file_` marker resolves to a real file in
                    // `resolveSourceFile` and is kept.
                    if (pathParam.trim().startsWith("content://") && !pathParam.contains("_capacitor_file_")) {
                        cleanup = source;
                    }
                } else {
                    throw new Exception("path or data is required");
                }
                if (!source.exists() || !source.isFile()) {
                    throw new Exception("source file not found: " + source.getAbsolutePath());
                }
                // A zero-length file is rejected before any gallery entry is created.
                if (source.length() <= 0) {
                    throw new Exception("source file is empty");
                }
                Log.d(TAG, "saving to gallery: " + source.getAbsolutePath() + " size=" + source.length());

                Uri savedUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    savedUri = saveWithMediaStore(source, isVideo, fileName, mime);
                } else {
                    savedUri = saveLegacyPublic(source, isVideo, fileName);
                }

                JSObject result = new JSObject();
                // A null URI is reported as "". `path` is reported only when the source file
                // survives the cleanup below.
                result.put("uri", savedUri != null ? savedUri.toString() : "");
                result.put("path", cleanup == null ? source.getAbsolutePath() : "");
                resolveOnUi(call, result);
            } catch (Exception e) {
                Log.e(TAG, "save failed", e);
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "gallery save failed");
            } finally {
                // Runs after both resolve and reject, so a decoded or copied temp file never
                // outlives the call.
                if (cleanup != null && cleanup.exists()) {
                    cleanup.delete();
                }
            }
        }).start();
    }

    private File resolveSourceFile(String pathValue) throws Exception {
        String value = pathValue.trim();
        if (value.startsWith("data:")) {
            throw new Exception("use data field for base64, not path");
        }
        if (value.startsWith("file://")) {
            Uri fileUri = Uri.parse(value);
            String p = fileUri.getPath();
            if (p == null || p.isEmpty()) {
                throw new Exception("invalid file uri");
            }
            return checkReadable(new File(p));
        }
        if (value.contains("_capacitor_file_")) {
            int idx = value.indexOf("_capacitor_file_");
            String encoded = value.substring(idx + "_capacitor_file_".length());
            String decoded = Uri.decode(encoded);
            if (!decoded.startsWith("/")) {
                decoded = "/" + decoded;
            }
            return checkReadable(new File(decoded));
        }
        if (value.startsWith("content://")) {
            return copyContentUriToTemp(Uri.parse(value));
        }
        return checkReadable(new File(value));
    }

    // Refuses files inside the app's data directory unless they sit under its cache or files
    // directory. Canonical forms resolve ".." and symlinks before the comparison, yet the original
    // File object is returned.
    private File checkReadable(File file) throws Exception {
        File canonical = file.getCanonicalFile();
        File dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalFile();
        if (isInside(canonical, dataDir)
            && !isInside(canonical, getContext().getCacheDir().getCanonicalFile())
            && !isInside(canonical, getContext().getFilesDir().getCanonicalFile())) {
            throw new Exception("source file not accessible");
        }
        return file;
    }

    // Compares path strings with a separator appended to the directory, so "/data/app2" is not
    // counted as inside "/data/app".
    private static boolean isInside(File file, File dir) {
        String d = dir.getPath();
        String f = file.getPath();
        String prefix = d.endsWith(File.separator) ? d : d + File.separator;
        return f.equals(d) || f.startsWith(prefix);
    }

    // A "data:...;base64," header is dropped up to the first comma. Undecodable input makes
    // `Base64.decode` throw, which the worker thread reports as a rejection.
    private File writeTempFromBase64(String base64Data, String fileName) throws Exception {
        String data = base64Data;
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma >= 0) {
            data = data.substring(comma + 1);
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // The millisecond prefix keeps repeated saves of the same name from colliding in the cache
        // directory.
        File out = new File(getContext().getCacheDir(), "gallery-save-" + System.currentTimeMillis() + "-" + fileName);
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(bytes);
            os.flush();
        }
        return out;
    }

    private File copyContentUriToTemp(Uri uri) throws Exception {
        // The temp file exists before the stream is opened, so the catch below removes it on any
        // failure, including a null stream.
        File temp = File.createTempFile("gallery-save-", ".bin", getContext().getCacheDir());
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(temp)) {
            if (in == null) {
                throw new Exception("cannot open content uri");
            }
            copyStream(in, out);
        } catch (Exception e) {
            temp.delete();
            throw e;
        }
        return temp;
    }

    // The item is inserted with IS_PENDING 1, which hides it from other apps while bytes are
    // copied. The flag is cleared to 0 afterwards. If the copy fails, the half-written row is
    // deleted and the original error rethrown.
    private Uri saveWithMediaStore(File source, boolean isVideo, String fileName, String mime)
        throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        String relative =
            (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
            + File.separator + ALBUM;
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        // Photos and videos go into separate collections on the primary external volume.
        Uri collection = isVideo
            ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri itemUri = resolver.insert(collection, values);
        if (itemUri == null) {
            throw new Exception("MediaStore insert failed");
        }
        try (OutputStream out = resolver.openOutputStream(itemUri);
             InputStream in = new FileInputStream(source)) {
            if (out == null) {
                throw new Exception("cannot open MediaStore output stream");
            }
            copyStream(in, out);
        } catch (Exception e) {
            try {
                resolver.delete(itemUri, null, null);
            } catch (Exception ignored) {
            }
            throw e;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(itemUri, values, null, null);
        }
        return itemUri;
    }

    private Uri saveLegacyPublic(File source, boolean isVideo, String fileName) throws Exception {
        File publicDir = Environment.getExternalStoragePublicDirectory(
            isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES
        );
        File outDir = new File(publicDir, ALBUM);
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new Exception("cannot create public album directory");
        }
        File out = new File(outDir, fileName);
        try (InputStream in = new FileInputStream(source);
             OutputStream stream = new FileOutputStream(out)) {
            copyStream(in, stream);
        }
        MediaScannerConnection.scanFile(
            getContext(),
            new String[] { out.getAbsolutePath() },
            new String[] { guessMime(fileName, isVideo) },
            null
        );
        return Uri.fromFile(out);
    }

    // Resolution is posted to the UI thread while an activity exists, otherwise it is delivered
    // directly from the worker thread.
    private void resolveOnUi(PluginCall call, JSObject result) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.resolve(result));
        } else {
            call.resolve(result);
        }
    }

    private void rejectOnUi(PluginCall call, String msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.reject(msg));
        } else {
            call.reject(msg);
        }
    }

    // Copies in 8 KB chunks until read returns -1. It leaves closing to the callers'
    // try-with-resources.
    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    // Takes the lowercased text after the last dot. "photo.PNG" gives "png", which MimeTypeMap
    // maps to "image/png". A name with no dot, or ending in a dot, falls back to video/mp4 or
    // image/jpeg.
    private static String guessMime(String fileName, boolean isVideo) {
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            ext = fileName.substring(dot + 1).toLowerCase();
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime != null && !mime.isEmpty()) return mime;
        return isVideo ? "video/mp4" : "image/jpeg";
    }
}
