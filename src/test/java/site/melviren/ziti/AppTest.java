/*
 * Robolectric tests that drive MainActivity through the Page host, posting plugin calls as the web
 * page does and checking Capacitor's JSON answers, window setup, media-store rows and files on
 * disk. Each test builds a fresh Page, which starts the activity and registers output streams for
 * the next media-store rows. Saves on Android 10 and up go through MediaStore, while the sdk 28
 * tests answer a storage permission request by hand, which the save needs before it can answer.
 */
package site.melviren.ziti;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.IS_PENDING;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;
import static android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The eight-byte PNG file signature, which is what the base64 payload "iVBORw0KGgo=" used in
     * the save tests decodes to.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /**
     * Builds the options object of a MediaSaver save call, with the three keys that the plugin
     * reads.
     */
    private static JSONObject save(String data, String filename, boolean isImage) throws Exception {
        return new JSONObject().put("data", data).put("filename", filename).put("isImage", isImage);
    }

    /**
     * Both sides are reparsed and printed by JSONObject so that the comparison does not depend on
     * whitespace in the expected literal, only on keys, values and their order.
     */
    private static void assertJson(String expected, JSONObject actual) throws Exception {
        assertEquals(new JSONObject(expected).toString(), actual.toString());
    }

    @Test
    public void startBuildsTheBridgeWithBothPlugins() throws Exception {
        Page page = new Page();
        // Both plugins must be registered on the bridge under these ids, since the page addresses
        // them by pluginId.
        assertNotNull(page.activity.getBridge().getPlugin("MediaSaver"));
        assertNotNull(page.activity.getBridge().getPlugin("SafeArea"));
        JSONObject answer = page.call("SafeArea", "getInsets", new JSONObject());
        // The answer's text is the failure message, so a failed call shows Capacitor's error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }

    @Test
    public void loadDrawsEdgeToEdgeBehindTransparentBars() {
        Window window = new Page().activity.getWindow();
        // Colour 0 is fully transparent, so the content drawn behind both bars shows through.
        assertEquals(0, window.getStatusBarColor());
        assertEquals(0, window.getNavigationBarColor());
        assertFalse(window.decorFitsSystemWindows());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // Light appearance means dark bar icons, which suit a light page behind the bars.
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void getInsetsAnswersTheStatusBarInDp() throws Exception {
        Page page = new Page();
        page.statusBar(88);
        JSONObject insets = page.call("SafeArea", "getInsets", new JSONObject()).getJSONObject("data");
        // At 440dpi one dp is 440/160 = 2.75 px, so the 88 px status bar is reported as 88 / 2.75
        // = 32 dp on top, and the other sides are 0.
        assertJson("{\"top\":32,\"bottom\":0,\"left\":0,\"right\":0}", insets);
    }

    /** Checks the one row that a save inserted, pending until it was written, and returns the bytes written. */
    private static byte[] inserted(Page page, Uri collection, String name, String mime, String path) {
        // Only the first insert is checked, since each test here makes one save.
        InsertStatement insert = page.resolver.getInsertStatements().get(0);
        assertEquals(collection, insert.getUri());
        assertEquals(name, insert.getContentValues().getAsString(DISPLAY_NAME));
        assertEquals(mime, insert.getContentValues().getAsString(MIME_TYPE));
        assertEquals(path, insert.getContentValues().getAsString(RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1 and must be cleared to 0 by the first update once
        // the bytes are written.
        assertEquals(1, (int) insert.getContentValues().getAsInteger(IS_PENDING));
        UpdateStatement published = page.resolver.getUpdateStatements().get(0);
        // Page registers the stream for the next row as the collection URI plus the insert count
        // plus one, so the first insert lands on "/1".
        Uri row = Uri.parse(collection + "/1");
        assertEquals(row, published.getUri());
        assertEquals(0, (int) published.getContentValues().getAsInteger(IS_PENDING));
        return page.stored.get(row).toByteArray();
    }

    @Test
    public void saveWritesAnImageToMediaStore() throws Exception {
        Page page = new Page();
        // Each of '/', ':' and '?' in the filename becomes '_', and the data URL prefix is
        // stripped before decoding, giving 8 bytes.
        JSONObject answer = page.call("MediaSaver", "save", save("data:image/png;base64,iVBORw0KGgo=", "a/b:c?.png", true));
        assertJson("{\"ok\":true,\"location\":\"相册/手写稿/a_b_c_.png\",\"bytes\":8,\"via\":\"MediaStore\"}",
                answer.getJSONObject("data"));
        assertArrayEquals(PNG, inserted(page, MediaStore.Images.Media.getContentUri(VOLUME_EXTERNAL_PRIMARY),
                "a_b_c_.png", "image/png", "Pictures/手写稿"));
    }

    @Test
    public void saveWritesOtherFilesToDownloads() throws Exception {
        Page page = new Page();
        // Plain base64 without a data URL prefix is accepted, and the newline is skipped on
        // decoding, so the six characters give "ABCDEF", which is 6 bytes.
        JSONObject answer = page.call("MediaSaver", "save", save("QUJD\nREVG", "notes", false));
        assertJson("{\"ok\":true,\"location\":\"下载/手写稿/notes\",\"bytes\":6,\"via\":\"MediaStore\"}",
                answer.getJSONObject("data"));
        // A non-image save goes to Downloads with the generic binary MIME type, since the name has
        // no extension.
        assertArrayEquals("ABCDEF".getBytes(), inserted(page, MediaStore.Downloads.getContentUri(VOLUME_EXTERNAL_PRIMARY),
                "notes", "application/octet-stream", "Download/手写稿"));
    }

    @Test
    public void saveRejectsMissingDataOrFilename() throws Exception {
        Page page = new Page();
        JSONObject noData = page.call("MediaSaver", "save", save("", "a.png", true));
        assertFalse(noData.getBoolean("success"));
        assertEquals("缺少文件数据", noData.getJSONObject("error").getString("message"));
        // A filename of only spaces counts as missing.
        JSONObject noName = page.call("MediaSaver", "save", save("QUJD", "  ", true));
        assertEquals("缺少文件名", noName.getJSONObject("error").getString("message"));
        // Neither rejected call may reach the media store.
        assertTrue(page.resolver.getInsertStatements().isEmpty());
    }

    /** Posts an image save on Android 9, answers the permission request and returns the save's answer. */
    private static JSONObject saveOnAndroid9(Page page, boolean grant) throws Exception {
        // send does not wait for the answer, because the save stays open until the permission
        // result arrives.
        String id = page.send("MediaSaver", "save", save("iVBORw0KGgo=", "p.png", true));
        // The request is made asynchronously, so the looper is run until the activity has asked.
        Page.await(() -> shadowOf(page.activity).getLastRequestedPermission() != null);
        PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (grant) shadowOf(page.activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The result is delivered by hand, since Robolectric does not answer permission requests
        // itself.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return page.answer(id).getJSONObject("data");
    }

    @Test
    @Config(sdk = 28)
    public void saveOnAndroid9AsksForStorageAndWritesThePublicFolder() throws Exception {
        JSONObject answer = saveOnAndroid9(new Page(), true);
        // With permission granted the file is written straight to the public Pictures folder,
        // reported as "legacy".
        assertJson("{\"ok\":true,\"location\":\"相册/手写稿/p.png\",\"bytes\":8,\"via\":\"legacy\"}", answer);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "手写稿/p.png");
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
    }

    @Test
    @Config(sdk = 28)
    public void saveOnAndroid9WithoutPermissionWritesTheAppFolder() throws Exception {
        Page page = new Page();
        JSONObject answer = saveOnAndroid9(page, false);
        // When permission is denied the save still succeeds, into the app's own external files
        // folder, and flags permissionDenied.
        assertJson("{\"ok\":true,\"location\":\"应用目录/手写稿/p.png\",\"bytes\":8,\"via\":\"app-dir\",\"permissionDenied\":true}",
                answer);
        File file = new File(page.activity.getExternalFilesDir(null), "手写稿/p.png");
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
    }

    @Test
    @Config(sdk = 28)
    public void saveOnAndroid9AnswersEachSaveMadeWhileAsking() throws Exception {
        Page page = new Page();
        String first = page.send("MediaSaver", "save", save("iVBORw0KGgo=", "p.png", true));
        Page.await(() -> shadowOf(page.activity).getLastRequestedPermission() != null);
        PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // Android answers a second request made while the first is open with nothing; then the user grants.
        String second = page.send("MediaSaver", "save", save("QUJD", "q.txt", false));
        // As the assertions expect, the empty result ends the first save, which falls back to the
        // app folder before the user has answered.
        assertJson("{\"ok\":true,\"location\":\"应用目录/手写稿/p.png\",\"bytes\":8,\"via\":\"app-dir\",\"permissionDenied\":true}",
                page.answer(first).getJSONObject("data"));
        shadowOf(page.activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The later grant is what answers the second save, a non-image, which then goes to the
        // public Download folder: 3 bytes from "QUJD".
        assertJson("{\"ok\":true,\"location\":\"下载/手写稿/q.txt\",\"bytes\":3,\"via\":\"legacy\"}",
                page.answer(second).getJSONObject("data"));
    }
}
