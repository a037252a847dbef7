/*
 * Writes base64 data sent from JS to shared storage: images go under Pictures and other files
 * under Downloads, both in one album subfolder. On API 29+ save goes straight to MediaStore. Below
 * 29 it first needs the storage permission, so it stashes the request in fields, asks for
 * permission, and finishes in permissionCallback. If permission is granted it writes to the public
 * directory; if denied, it writes to the app's external files directory. Every path resolves with
 * ok, location, bytes and via, or rejects with the failure message.
 */
package site.melviren.ziti;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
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
import java.io.FileOutputStream;
import java.io.OutputStream;

// 保存 base64 文件:图片进相册,其他进下载目录。
// Android 10+:MediaStore,无需 WRITE_EXTERNAL_STORAGE
// Android 9-:权限被拒时回退到应用外部私有目录(getExternalFilesDir,无需权限),
//   永远不静默失败
@CapacitorPlugin(
    name = "MediaSaver",
    permissions = {
        @Permission(alias = "storage", strings = {"android.permission.WRITE_EXTERNAL_STORAGE"})
    }
)
public class MediaSaverPlugin extends Plugin {

    // Alias that must match the @Permission alias declared on the class.
    static final String STORAGE = "storage";
    private static final String ALBUM = "手写稿";

    // Holds one save request while the permission dialog is open; a second save before the
    // callback overwrites it, and the overwritten call later finishes from its own options.
    private PluginCall pendingCall;
    private String pendingData;
    private String pendingFilename;
    private Boolean pendingIsImage;

    // Validates and sanitizes the input, then either saves now or defers to permissionCallback
    // when an older device lacks storage permission.
    @PluginMethod
    public void save(PluginCall call) {
        String data = call.getString("data");
        String filename = call.getString("filename");
        Boolean isImage = call.getBoolean("isImage", false);
        // Empty data or a blank filename rejects early, so later code can assume both are present.
        if (data == null || data.isEmpty()) { call.reject("缺少文件数据"); return; }
        if (filename == null || filename.trim().isEmpty()) { call.reject("缺少文件名"); return; }
        filename = sanitize(filename);

        // Only pre-29 devices need the runtime write permission; newer ones skip straight to
        // MediaStore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getPermissionState(STORAGE) != PermissionState.GRANTED) {
                // The callback only receives a call, so the arguments are kept in fields for it.
                pendingCall = call; pendingData = data;
                pendingFilename = filename; pendingIsImage = isImage;
                requestPermissionForAlias(STORAGE, call, "permissionCallback");
                return;
            }
        }
        doSave(call, data, filename, isImage);
    }

    // Resumes a deferred save once the user answers the permission prompt.
    @PermissionCallback
    private void permissionCallback(PluginCall savedCall) {
        // Capacitor passes the waiting calls in turn; the stashed one is the fallback.
        PluginCall call = (savedCall != null) ? savedCall : pendingCall;
        String data = pendingData, filename = pendingFilename;
        Boolean isImage = pendingIsImage;
        if (call != pendingCall) { // a later save overwrote the stash
            data = call.getString("data"); filename = sanitize(call.getString("filename"));
            isImage = call.getBoolean("isImage", false);
        }
        // The stash is cleared before any work so a later request never reuses stale values.
        pendingCall = null; pendingData = null; pendingFilename = null; pendingIsImage = null;
        if (data == null || filename == null) { call.reject("保存状态丢失"); return; }

        // On denial the file still gets saved, but to app-specific storage that needs no
        // permission, flagged with permissionDenied.
        if (getPermissionState(STORAGE) != PermissionState.GRANTED) {
            // 权限被拒 → 应用外部私有目录回退,永远不丢文件
            try {
                byte[] bytes = decodeBase64(data);
                String location = saveToAppExternalDir(bytes, filename, isImage);
                JSObject ret = new JSObject();
                ret.put("ok", true); ret.put("location", location);
                ret.put("bytes", bytes.length); ret.put("via", "app-dir");
                ret.put("permissionDenied", true); call.resolve(ret);
            } catch (Exception e) { call.reject("保存失败：" + msg(e)); }
            return;
        }
        doSave(call, data, filename, isImage);
    }

    // Decodes, picks the storage route by API level and resolves with a summary; any exception
    // becomes a rejection carrying msg(e).
    private void doSave(PluginCall call, String data, String filename, Boolean isImage) {
        try {
            byte[] bytes = decodeBase64(data);
            String mime = guessMime(filename);
            String location;
            String via;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                location = saveViaMediaStore(bytes, filename, mime, isImage);
                via = "MediaStore";
            } else {
                location = saveViaPublicDir(bytes, filename, isImage);
                via = location.startsWith("应用目录") ? "app-dir" : "legacy";
            }
            JSObject ret = new JSObject();
            ret.put("ok", true); ret.put("location", location);
            ret.put("bytes", bytes.length); ret.put("via", via);
            call.resolve(ret);
        } catch (Exception e) { call.reject("保存失败：" + msg(e)); }
    }

    // Inserts a MediaStore row in the image or download collection under the album subfolder, then
    // streams the bytes into it.
    private String saveViaMediaStore(byte[] bytes, String filename, String mime, boolean isImage) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        Uri collection;
        String relPath;
        if (isImage) {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            relPath = Environment.DIRECTORY_PICTURES + "/" + ALBUM;
        } else {
            collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            relPath = Environment.DIRECTORY_DOWNLOADS + "/" + ALBUM;
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
        // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are fully
        // written.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, cv);
        if (uri == null) throw new IllegalStateException("MediaStore 插入失败");
        try {
            try (OutputStream os = resolver.openOutputStream(uri)) {
                if (os == null) throw new IllegalStateException("无法打开输出流");
                os.write(bytes); os.flush();
            }
        } catch (Exception e) {
            // A failed write deletes the half-created row so no empty entry is left, then rethrows
            // so doSave rejects.
            try { resolver.delete(uri, null, null); } catch (Exception ignore) {}
            throw e;
        }
        cv.clear();
        // Clearing IS_PENDING publishes the finished file.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, cv, null, null);
        // The returned location is a readable label, not a URI or path.
        return (isImage ? "相册/" : "下载/") + ALBUM + "/" + filename;
    }

    // Pre-29 route writing directly into the public Pictures or Downloads album folder.
    private String saveViaPublicDir(byte[] bytes, String filename, boolean isImage) throws Exception {
        File dir = isImage
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM)
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ALBUM);
        String label = isImage ? "相册/" + ALBUM + "/" : "下载/" + ALBUM + "/";
        // mkdirs runs only when the folder is missing; failure to create or write aborts before
        // any file is opened.
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("无法创建目录");
        if (!dir.canWrite()) throw new IllegalStateException("目录不可写");
        File file = new File(dir, filename);
        writeTo(file, bytes);
        return label + filename;
    }

    private String saveToAppExternalDir(byte[] bytes, String filename, boolean isImage) throws Exception {
        // This directory is null when external storage is unavailable, hence the explicit check.
        File base = getContext().getExternalFilesDir(null);
        if (base == null) throw new IllegalStateException("无外部存储目录");
        File dir = new File(base, ALBUM);
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("无法创建回退目录");
        File file = new File(dir, filename);
        writeTo(file, bytes);
        return "应用目录/" + ALBUM + "/" + filename;
    }

    private void writeTo(File file, byte[] bytes) throws Exception {
        // FileOutputStream truncates any existing file with the same name, so repeated saves
        // overwrite.
        try (OutputStream os = new FileOutputStream(file)) { os.write(bytes); os.flush(); }
    }

    // Accepts raw base64 or a data URL: "data:image/png;base64,QUJD" has everything through the
    // first comma dropped, leaving "QUJD"; whitespace and line breaks are removed before decoding.
    private byte[] decodeBase64(String data) {
        int c = data.indexOf(',');
        String b64 = data.startsWith("data:") && c > 0 ? data.substring(c + 1) : data;
        return Base64.decode(b64.replaceAll("\\s", ""), Base64.DEFAULT);
    }

    // Replaces path separators and other reserved filename characters with underscores, e.g.
    // "a/b:c.png" becomes "a_b_c.png".
    private String sanitize(String name) {
        String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return clean.isEmpty() ? "handwrite.png" : clean;
    }

    // Looks up the lowercased extension: "scan.PNG" gives "png", which maps through MimeTypeMap;
    // "notes." or "README" have no usable extension and get application/octet-stream.
    private String guessMime(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot >= 0 && dot < filename.length() - 1) {
            String ext = filename.substring(dot + 1).toLowerCase();
            String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (guess != null) return guess;
        }
        return "application/octet-stream";
    }

    // Some exceptions carry no message, so toString supplies at least the exception type.
    private String msg(Exception e) { return e.getMessage() == null ? e.toString() : e.getMessage(); }
}
