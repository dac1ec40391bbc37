package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

// The service's check of the app lists: a newer change cancels the check that waits in its delay.
@RunWith(RobolectricTestRunner.class)
public class CoroutineCancelTest {
    private ServiceController<ZalneRenVpnService> controller;

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void aNewerChangeCancelsTheCheckSuspendedInItsDelay() {
        ShadowZalneRenNative.reset();
        // Initialised here, so the service's own start-up init finds it done and ends with the test.
        ZalneRenNative.INSTANCE.accountInit(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        ZalneRenVpnService.state = "disconnected";
        controller = Robolectric.buildService(ZalneRenVpnService.class).create();
        ZalneRenVpnService service = controller.get();

        service.appsChanged("первая правка");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        service.appsChanged("вторая правка");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Only the second check got past its delay; the first ended where it waited.
        List<String> checks = ShadowLog.getLogsForTag("ZalneRenVpn").stream()
                .map(log -> log.msg).filter(msg -> msg.contains("правка:")).collect(Collectors.toList());
        assertEquals(1, checks.size());
        assertTrue(checks.get(0).startsWith("вторая правка: туннель disconnected"));
    }
}
