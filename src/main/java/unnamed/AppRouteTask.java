package unnamed;

import android.net.Uri;

import com.zalneren.zalneren_app.MainActivity;

import java.util.List;

import org.zalneren.vpn.ZalneRenVpnService;

/**
 * Bridge work that runs off the main thread and answers with a JSON string. Kind 0 lists the
 * installed apps with their routes for the given core list, kind 1 prepares the account for the
 * given hostname as a tap of the person, kind 2 inspects the APK the person picked.
 */
public final class AppRouteTask implements ValueTask {
    public final int kind;
    public final MainActivity activity;
    public final Object argument;

    public AppRouteTask(int kind, MainActivity activity, Object argument) {
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final Object get() {
        try {
            switch (this.kind) {
                case 0:
                    return this.activity.buildAppListJson((List) this.argument);
                case 1:
                    ZalneRenVpnService.Companion.getClass();
                    // user is true: the bridge call comes from the person's own tap.
                    return TunnelHelper.prepareAccount(this.activity, (String) this.argument, true);
                default:
                    return this.activity.inspectPickedApk((Uri) this.argument);
            }
        } catch (Throwable thrown) {
            // inspectPickedApk declares IOException; it reaches the caller's error reply as it is.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
