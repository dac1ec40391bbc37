/*
 * Drives the account flow the way the Flutter UI does, through calls on the activity's method
 * channel, and checks what a login does to the tunnel preferences. Each test builds a fresh
 * native-core state and a set-up MainActivity, and calls accountInit before any accountRequest.
 * Replies arrive as JSON strings that the tests parse. The shared state checked is the
 * handshake_clock entry in zalneren-tunnel: a successful login removes it, and a failed one keeps
 * it.
 */
package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import com.zalneren.zalneren_app.MainActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.ChannelCalls;

// The account job as the Flutter UI drives it: calls on the app's method channel.
@RunWith(RobolectricTestRunner.class)
public class AccountChannelTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Runs before the activity is built, so the activity meets the fresh native-core state.
        ShadowZalneRenNative.freshProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void loginAfterAccountInitSignsInAndDropsTheHandshakeClock() throws Exception {
        JSONObject init = new JSONObject((String) ChannelCalls.call(activity, "accountInit", null));
        assertFalse(init.getJSONObject("result").getBoolean("logged_in"));
        String fields = "{\"login\":\"anna\",\"password\":\"kvas\"}";
        // Registers the account and then logs out, so the later login starts signed out with known
        // credentials.
        ChannelCalls.call(activity, "accountRequest", new JSONObject().put("request", "register").put("fields", fields));
        ChannelCalls.call(activity, "accountRequest", new JSONObject().put("request", "logout"));
        SharedPreferences tunnel = activity.getSharedPreferences("zalneren-tunnel", 0);
        // commit writes synchronously, so the clock entry is in place before the login call runs.
        tunnel.edit().putLong("handshake_clock", 1L).commit();

        JSONObject login = new JSONObject((String) ChannelCalls.call(activity, "accountRequest",
                new JSONObject().put("request", "login").put("fields", fields)));

        assertEquals("login", login.getString("response"));
        assertEquals("anna", login.getString("login"));
        assertFalse(tunnel.contains("handshake_clock"));
    }

    @Test
    public void loginWithoutFieldsGetsTheErrorAndKeepsTheHandshakeClock() throws Exception {
        ChannelCalls.call(activity, "accountInit", null);
        SharedPreferences tunnel = activity.getSharedPreferences("zalneren-tunnel", 0);
        tunnel.edit().putLong("handshake_clock", 1L).commit();

        // The request carries no fields key, so the login has no credentials and must come back as
        // an error.
        JSONObject login = new JSONObject((String) ChannelCalls.call(activity, "accountRequest", new JSONObject().put("request", "login")));

        assertEquals("error", login.getString("response"));
        assertTrue(tunnel.contains("handshake_clock"));
    }

}
