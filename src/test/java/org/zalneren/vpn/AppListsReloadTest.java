package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import unnamed.SplitConfig;

// The service's reload of the apps that go past the tunnel (VpnCoroutine mode 1 around
// loadSplitSettings), on the settings the native core gives a new account.
@RunWith(RobolectricTestRunner.class)
public class AppListsReloadTest {
    private ServiceController<ZalneRenVpnService> controller;

    @Before
    public void start() {
        ShadowZalneRenNative.freshProcess();
    }

    @After
    public void stop() {
        controller.destroy();
        ZalneRenVpnService.coreDirect = Collections.emptyList();
    }

    @Test
    public void reloadCompletesWithTheSplitResolvedFromTheCoreList() {
        Context app = RuntimeEnvironment.getApplication();
        ZalneRenNative.INSTANCE.accountInit(app.getFilesDir().getAbsolutePath());
        ZalneRenNative.INSTANCE.accountRequest("register", "{\"login\":\"anna\",\"password\":\"kvas\"}");
        // A new account has the split on without a list of its own, so the core's list is used.
        ZalneRenVpnService.coreDirect = Arrays.asList("ru.example.bank", "org.example.maps");
        controller = Robolectric.buildService(ZalneRenVpnService.class).create();

        SplitConfig split = controller.get().loadAppLists();

        // Names not installed here go past the tunnel, sorted; none stays in it on calls.
        assertEquals(Arrays.asList("org.example.maps", "ru.example.bank"), split.directApps);
        assertTrue(split.callTunnelApps.isEmpty());
    }
}
