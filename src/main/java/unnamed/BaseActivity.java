package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalneren.zalneren_app.MainActivity;

/**
 * The Flutter activity MainActivity extends. When created it starts its engine and registers the
 * app's method channel on the engine's messenger; each call on that channel is answered by a
 * BridgeHandler for this activity. When destroyed it takes the channel's handler away again.
 */
public class BaseActivity extends Activity {
    /** The one method channel between the Flutter UI and this host code. */
    public static final String CHANNEL = "org.zalneren.vpn/bridge";

    public EngineInstance engine;
    public MethodChannel bridgeChannel;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.engine = new EngineInstance(this, null, new EngineSettings(), true, false);
        this.bridgeChannel = new MethodChannel(this.engine.jni, CHANNEL, Codecs.STANDARD);
        final MainActivity activity = (MainActivity) this;
        this.bridgeChannel.bind(new ChannelMethodHandler() {
            @Override
            public void handleMethodCall(BridgeCall call, BridgeResult result) {
                new BridgeHandler(activity, call, result).get();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.bridgeChannel != null) {
            this.bridgeChannel.bind(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
