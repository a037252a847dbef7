/*
 * Capacitor bridge activity that exposes the two custom native plugins to the web layer.
 */
package site.melviren.ziti;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from them.
        registerPlugin(MediaSaverPlugin.class); // 注册相册保存插件
        registerPlugin(SafeAreaPlugin.class);   // 注册安全区插件(edge-to-edge + insets)
        super.onCreate(savedInstanceState);
    }
}
