/*
 * Test host: plays the device for Robolectric (an installed WebView, a status bar, a media store that keeps
 * the bytes written to its rows) and the web page's part, posting JSON messages to the WebView's
 * "androidBridge" interface as the page's JavaScript does.
 */
package site.melviren.ziti;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.ViewRootImpl;
import android.view.WindowInsets;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class Page {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    final MainActivity activity;
    final ShadowContentResolver resolver;
    /** What the app wrote to each media-store row. */
    final Map<Uri, ByteArrayOutputStream> stored = new HashMap<>();
    private final ShadowWebView webView;
    private final MessageHandler bridge;
    private int callbackId;

    /** Starts MainActivity as a launcher does, on a device whose WebView is installed. */
    Page() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.google.android.webview";
        installed.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(installed);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        resolver = shadowOf(activity.getContentResolver());
        webView = shadowOf(activity.getBridge().getWebView());
        bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Gives the window a status bar of the given height in px. */
    void statusBar(int px) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        int type = WindowInsets.Type.statusBars();
        InsetsSource bar = state.getOrCreateSource(InsetsSource.createId(null, 0, type), type);
        bar.setFrame(0, 0, activity.getWindow().getDecorView().getWidth(), px);
        bar.setVisible(true);
        root.getInsetsController().onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a plugin method as the page does and returns Capacitor's answer to the page. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(send(pluginId, methodName, options));
    }

    /** Posts a call as the page does and returns its callbackId. */
    String send(String pluginId, String methodName, JSONObject options) throws Exception {
        return post(new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
    }

    /** Posts one message to "androidBridge" and returns its callbackId. */
    String post(String message) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // the row that the next insert gets keeps what is written to it
            String next = "/" + (resolver.getInsertStatements().size() + 1);
            for (Uri collection : new Uri[] {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}) {
                Uri row = Uri.parse(collection + next);
                stored.put(row, new ByteArrayOutputStream());
                resolver.registerOutputStream(row, stored.get(row));
            }
        }
        bridge.postMessage(message);
        return new JSONObject(message).optString("callbackId");
    }

    /** Waits for Capacitor's window.Capacitor.fromNative(...) answer with the given callbackId. */
    JSONObject answer(String id) throws Exception {
        String key = "\"callbackId\":\"" + id + "\"";
        await(() -> {
            String js = webView.getLastEvaluatedJavascript();
            return js != null && js.startsWith(ANSWER) && js.contains(key);
        });
        String js = webView.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("no answer within 10 s");
    }
}
