package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalneren.zalneren_app.MainActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Test helper: a call sent on the app's method channel as the Flutter UI's JSON method codec sends
// it; the reply is waited for (the main looper runs meanwhile) and decoded. An error reply throws
// EnvelopeException with the code's error code.
public final class ChannelCalls {
    private ChannelCalls() {
    }

    public static Object call(MainActivity activity, String method, JSONObject args) throws Exception {
        String envelope = new JSONObject().put("method", method).put("args", args == null ? JSONObject.NULL : args).toString();
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        activity.engine.jni.send(BaseActivity.CHANNEL, ByteBuffer.wrap(envelope.getBytes(StandardCharsets.UTF_8)), reply::set);
        long until = System.currentTimeMillis() + 30_000L;
        while (reply.get() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull(method + " got no reply", reply.get());
        return Codecs.STANDARD.decodeEnvelope(reply.get());
    }

    /** The error code of a call that must fail. */
    public static String errorOf(MainActivity activity, String method, JSONObject args) throws Exception {
        try {
            throw new AssertionError(method + " answered " + call(activity, method, args));
        } catch (EnvelopeException e) {
            return e.code;
        }
    }

    /** Waits (running the main looper) until the condition holds; false after 10 s. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }
}
