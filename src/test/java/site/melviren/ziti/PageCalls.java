/*
 * Starts the app as a device does (Page: a status bar of 88 px on a 440dpi screen) and plays the web page's
 * part: posts each line of a calls file, one JSON message as the page posts it to "androidBridge", and prints
 * Capacitor's answer to it; then prints each media-store row that the app inserted and the bytes written to it.
 * Not part of the test run: mvn -q test -Dtest=PageCalls [-Dcalls=FILE] (default: page-calls.jsonl beside it).
 */
package site.melviren.ziti;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.IS_PENDING;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "440dpi")
public class PageCalls {

    @Test
    public void play() throws Exception {
        Page page = new Page();
        page.statusBar(88);
        String calls = System.getProperty("calls", "src/test/java/site/melviren/ziti/page-calls.jsonl");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (!line.isBlank()) System.out.println("answer: " + page.answer(page.post(line)));
        }
        List<InsertStatement> inserts = page.resolver.getInsertStatements();
        for (int i = 0; i < inserts.size(); i++) {
            ContentValues row = inserts.get(i).getContentValues();
            Uri uri = Uri.parse(inserts.get(i).getUri() + "/" + (i + 1));
            for (UpdateStatement update : page.resolver.getUpdateStatements()) {
                if (update.getUri().equals(uri)) row.putAll(update.getContentValues());
            }
            byte[] bytes = page.stored.get(uri).toByteArray();
            System.out.printf("stored: %s %s=%s %s=%s %s=%s %s=%s, %d bytes: %s%n", inserts.get(i).getUri(),
                    DISPLAY_NAME, row.get(DISPLAY_NAME), MIME_TYPE, row.get(MIME_TYPE), RELATIVE_PATH,
                    row.get(RELATIVE_PATH), IS_PENDING, row.get(IS_PENDING), bytes.length,
                    Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
    }
}
