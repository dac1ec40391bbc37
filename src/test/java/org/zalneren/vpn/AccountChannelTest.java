package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import com.zalneren.zalneren_app.MainActivity;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.Codecs;

// The account job as the Flutter UI drives it: calls on the app's method channel.
@RunWith(RobolectricTestRunner.class)
public class AccountChannelTest {
    private MainActivity activity;

    @Before
    public void start() {
        ShadowZalneRenNative.reset();
        AppState.storageKey = null;
        AppState.storageKeyResolved = false;
        AppState.storageKeyFailures = 0;
        AppState.storageKeyFailedAt = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void loginAfterAccountInitSignsInAndDropsTheHandshakeClock() throws Exception {
        JSONObject init = new JSONObject((String) call("accountInit", null));
        assertFalse(init.getJSONObject("result").getBoolean("logged_in"));
        String fields = "{\"login\":\"anna\",\"password\":\"kvas\"}";
        call("accountRequest", new JSONObject().put("request", "register").put("fields", fields));
        call("accountRequest", new JSONObject().put("request", "logout"));
        SharedPreferences tunnel = activity.getSharedPreferences("zalneren-tunnel", 0);
        tunnel.edit().putLong("handshake_clock", 1L).commit();

        JSONObject login = new JSONObject((String) call("accountRequest",
                new JSONObject().put("request", "login").put("fields", fields)));

        assertEquals("login", login.getString("response"));
        assertEquals("anna", login.getString("login"));
        assertFalse(tunnel.contains("handshake_clock"));
    }

    @Test
    public void loginWithoutFieldsGetsTheErrorAndKeepsTheHandshakeClock() throws Exception {
        call("accountInit", null);
        SharedPreferences tunnel = activity.getSharedPreferences("zalneren-tunnel", 0);
        tunnel.edit().putLong("handshake_clock", 1L).commit();

        JSONObject login = new JSONObject((String) call("accountRequest", new JSONObject().put("request", "login")));

        assertEquals("error", login.getString("response"));
        assertTrue(tunnel.contains("handshake_clock"));
    }

    // Sends a call as the UI's JSON method codec does and waits for its decoded reply.
    private Object call(String method, JSONObject args) throws Exception {
        String envelope = new JSONObject().put("method", method).put("args", args == null ? JSONObject.NULL : args).toString();
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        activity.engine.jni.send(BaseActivity.CHANNEL, ByteBuffer.wrap(envelope.getBytes(StandardCharsets.UTF_8)), reply::set);
        long until = System.currentTimeMillis() + 15_000L;
        while (reply.get() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(method + " got no reply", reply.get());
        return Codecs.STANDARD.decodeEnvelope(reply.get());
    }
}
