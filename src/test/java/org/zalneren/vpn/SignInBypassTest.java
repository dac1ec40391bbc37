package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneren.zalneren_app.MainActivity;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import unnamed.ChannelCalls;
import unnamed.CallRoomManager;

// The sign-in bypass: a login the core cannot send for want of network is repeated through a call
// room's local SOCKS5 proxy (MainActivity.retryThroughBypass). MainActivity is instrumented so
// that its clock is Robolectric's, which the 55 s test moves on.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInBypassTest.CountingCore.class, instrumentedPackages = "com.zalneren.zalneren_app")
public class SignInBypassTest {
    /**
     * The reply for a service that cannot be reached; when every retry also fails, the tests
     * expect this exact string back.
     */
    private static final String OFFLINE = "{\"response\":\"error\",\"message\":\"Нет связи с сервисом\"}";
    private static final String FIELDS = "{\"login\":\"anna\",\"password\":\"kvas\"}";

    private MainActivity activity;

    /** The core stand-in, counting room requests and, when asked, failing every try of a login. */
    @Implements(value = ZalneRenNative.class, isInAndroidSdk = false)
    public static class CountingCore extends ShadowZalneRenNative {
        /**
         * When true, every login carrying a "socks" field gets OFFLINE, so each room's retry
         * fails.
         */
        static volatile boolean offlineEverywhere;
        /**
         * Moved onto Robolectric's clock at each room request, standing for the time a room takes
         * to open; ZERO leaves the clock where it is.
         */
        static volatile Duration roomTakes = Duration.ZERO;
        /**
         * Bodies of all video_room requests in order, appended under the list's own lock.
         */
        static final List<String> roomsAsked = new ArrayList<>();
        /**
         * The "socks" value of each login that was repeated through a room; duplicates are kept,
         * so its size counts tries.
         */
        static final List<String> repeatedThrough = new ArrayList<>();

        @Implementation
        @Override
        protected String accountRequest(String method, String body) {
            if (method.equals("video_room")) {
                synchronized (roomsAsked) { roomsAsked.add(body); }
                // Advancing here makes the bypass see each room cost roomTakes; for example, 30 s
                // per room in the 55 s test.
                ShadowSystemClock.advanceBy(roomTakes);
            }
            // Only a login whose body names "socks" counts as repeated through a proxy; direct
            // logins fall through untouched.
            if (method.equals("login") && body.contains("socks")) {
                try {
                    synchronized (repeatedThrough) { repeatedThrough.add(new JSONObject(body).getString("socks")); }
                } catch (Exception e) {
                    // A proxied login body that is not JSON or has no "socks" field fails the test
                    // at once.
                    throw new AssertionError(e);
                }
                if (offlineEverywhere) return OFFLINE;
            }
            return super.accountRequest(method, body);
        }
    }

    @Before
    public void start() {
        ShadowZalneRenNative.freshProcess();
        CountingCore.offlineEverywhere = false;
        CountingCore.roomTakes = Duration.ZERO;
        CountingCore.roomsAsked.clear();
        CountingCore.repeatedThrough.clear();
        // The runtime's resolver setting points at this machine, never at the code's fixed one.
        System.setProperty("zalneren.call.dns", "127.0.0.1:53");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void leaveRooms() {
        // Leaves any room a test opened, so a current runtime or proxy does not carry into the
        // next test.
        CallRoomManager.disconnectAll();
    }

    @Test
    public void loginWithoutNetworkComesBackThroughACallRoom() throws Exception {
        // Registering and then logging out leaves a real account on file, and the direct-failure
        // flag leaves the bypass as the only way in.
        ChannelCalls.call(activity, "accountInit", null);
        ChannelCalls.call(activity, "accountRequest", new JSONObject().put("request", "register").put("fields", FIELDS));
        ChannelCalls.call(activity, "accountRequest", new JSONObject().put("request", "logout"));
        ShadowZalneRenNative.directSignInFails = true;

        JSONObject login = new JSONObject((String) ChannelCalls.call(activity, "accountRequest",
                new JSONObject().put("request", "login").put("fields", FIELDS)));

        assertEquals("login", login.getString("response"));
        // A login that succeeds in its first room stops the search there.
        assertEquals(1, CountingCore.roomsAsked.size());
        URI socks = new URI(CountingCore.repeatedThrough.get(0));
        // socks5h is the SOCKS5 scheme that leaves host-name resolution to the proxy; the host is
        // loopback.
        assertEquals("socks5h", socks.getScheme());
        assertEquals("127.0.0.1", socks.getHost());
        assertTrue(logged("в комнате за") && logged("из комнаты вышли"));
        // After success the bypass leaves the room, so no runtime stays current.
        assertNull(CallRoomManager.currentRuntime);
    }

    @Test
    public void loginThatStaysOfflineTriesAtMost32Rooms() throws Exception {
        ChannelCalls.call(activity, "accountInit", null);
        CountingCore.offlineEverywhere = true;

        String reply = activity.retryThroughBypass("login", OFFLINE, FIELDS);

        assertEquals(OFFLINE, reply);
        // With every try failing, 32 rooms are opened and each is tried once.
        assertEquals(32, CountingCore.roomsAsked.size());
        assertEquals(32, CountingCore.repeatedThrough.size());
        // Each room had its own proxy.
        assertEquals(32, new HashSet<>(CountingCore.repeatedThrough).size());
    }

    @Test
    public void noRoomIsStartedOnce55SecondsHavePassed() throws Exception {
        ChannelCalls.call(activity, "accountInit", null);
        CountingCore.offlineEverywhere = true;
        // Rooms are asked at 0 s and 30 s; by the third they would start at 60 s, which is past
        // the 55 s budget.
        CountingCore.roomTakes = Duration.ofSeconds(30);

        activity.retryThroughBypass("login", OFFLINE, FIELDS);

        // Rooms asked at 0 s and 30 s; at 60 s the budget is spent.
        assertEquals(2, CountingCore.roomsAsked.size());
    }

    @Test
    public void aRoomReplyOfAnotherKindEndsTheRetry() throws Exception {
        // Without accountInit the core answers the room request with an error.
        String reply = activity.retryThroughBypass("login", OFFLINE, FIELDS);

        assertEquals(OFFLINE, reply);
        // The room error ends the loop before any proxied login is sent.
        assertEquals(1, CountingCore.roomsAsked.size());
        assertTrue(CountingCore.repeatedThrough.isEmpty());
    }

    /**
     * Searches every log tag, not one.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

}
