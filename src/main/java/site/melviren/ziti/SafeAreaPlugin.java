/*
 * Turns on edge-to-edge drawing when the plugin loads, with transparent system bars and dark bar
 * icons. JS later calls getInsets to learn how much of each screen edge the status bar, navigation
 * bar and display cutout cover, converted from pixels to dp. Each window tweak is wrapped in its
 * own try, so a failure in one step leaves the rest and the plugin load intact.
 */
package site.melviren.ziti;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// 从原生读取系统栏与刘海区域的 inset(单位 dp)返回给 JS。
@CapacitorPlugin(name = "SafeArea")
public class SafeAreaPlugin extends Plugin {

    @Override
    public void load() {
        // Runs once when the bridge loads the plugin, so the layout change applies before the web
        // page measures itself.
        super.load();
        applyEdgeToEdge(); // 开启 edge-to-edge,状态栏/导航栏透明
    }

    private void applyEdgeToEdge() {
        Window window = getActivity().getWindow();
        View decor = window.getDecorView();

        // 让应用内容可延伸到状态栏下方(edge-to-edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+ uses the WindowCompat switch; older versions fall back to the legacy
            // visibility flags below.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }

        // 状态栏/导航栏透明色
        try {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } catch (Throwable ignored) {
        }

        // 状态栏深色图标(浅色主题下可读)
        try {
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, decor);
            c.setAppearanceLightStatusBars(true);
            // Light navigation bar icons are only requested from API 26 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                c.setAppearanceLightNavigationBars(true);
            }
        } catch (Throwable ignored) {
        }

        // 请求重新分发 insets
        try {
            // Re-dispatching insets makes later reads reflect the new layout mode.
            ViewCompat.requestApplyInsets(decor);
        } catch (Throwable ignored) {
        }
    }

    @PluginMethod
    public void getInsets(PluginCall call) {
        // Every side starts at 0, so a missing or failed inset read still resolves with zeros
        // instead of rejecting.
        int top = 0, right = 0, bottom = 0, left = 0;
        try {
            View decor = getActivity().getWindow().getDecorView();
            WindowInsetsCompat wi =
                ViewCompat.getRootWindowInsets(decor);
            if (wi != null) {
                Insets ins =
                    wi.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                float d = getContext().getResources().getDisplayMetrics().density;
                // A non-positive density is replaced by 1 to avoid dividing by zero.
                if (d <= 0f) d = 1f;
                // Pixels become dp by dividing by density and rounding: 88 px at density 2.75
                // gives 32.
                top = Math.round(ins.top / d);
                bottom = Math.round(ins.bottom / d);
                left = Math.round(ins.left / d);
                right = Math.round(ins.right / d);
            }
        } catch (Throwable ignored) {
            // 读取失败时未取到的值保持 0
        }
        JSObject ret = new JSObject();
        ret.put("top", top);
        ret.put("bottom", bottom);
        ret.put("left", left);
        ret.put("right", right);
        call.resolve(ret);
    }
}
