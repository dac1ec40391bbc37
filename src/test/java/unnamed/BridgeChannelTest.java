/*
 * Checks BridgeHandler's answers to calls sent on the app's method channel. A stored route is
 * answered true, a missing package gets an error string, and an unknown method gets no reply.
 * ChannelCalls sends the first two envelopes, and the last test writes its bytes to the engine's
 * messenger itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneren.zalneren_app.MainActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start's path: a call sent on the app's method channel through the engine's messenger, as the
// Flutter UI sends it, is answered by BridgeHandler.
@RunWith(RobolectricTestRunner.class)
public class BridgeChannelTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The activity is taken through create, start and resume before any call is sent on its
        // channel.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    @Test
    public void appRouteSetIsStoredAndAnsweredTrue() throws Exception {
        assertEquals(Boolean.TRUE, ChannelCalls.call(activity, "appRouteSet",
                new JSONObject().put("package", "org.example.one").put("route", "direct")));
        // The route is stored in zalneren_app_routes under the package name as key.
        assertEquals("direct", activity.getSharedPreferences("zalneren_app_routes", 0).getString("org.example.one", null));
    }

    @Test
    public void callWithoutPackageIsAnsweredWithTheError() throws Exception {
        assertEquals("нет пакета", ChannelCalls.errorOf(activity, "appRouteSet", new JSONObject()));
        // A refused call stores nothing.
        assertTrue(activity.getSharedPreferences("zalneren_app_routes", 0).getAll().isEmpty());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // A not-implemented call is answered at once with no envelope.
        ByteBuffer[] reply = {ByteBuffer.allocate(1)};
        String envelope = new JSONObject().put("method", "noSuchMethod").put("args", new JSONObject()).toString();
        // The envelope is JSON of method and args, encoded as UTF-8.
        activity.engine.jni.send(BaseActivity.CHANNEL, ByteBuffer.wrap(envelope.getBytes(StandardCharsets.UTF_8)),
                answer -> reply[0] = answer);

        assertNull(reply[0]);
    }
}
