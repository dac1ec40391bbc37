package unnamed;

import java.util.List;

/**
 * Split routing for the tunnel: the packages that go past it (directApps) and, of those, the ones
 * that stay inside it on the call ("video") steps (callTunnelApps).
 */
public final class SplitConfig {
    public final List<String> directApps;

    public final List<String> callTunnelApps;

    public SplitConfig(List<String> directApps, List<String> callTunnelApps) {
        this.directApps = directApps;
        this.callTunnelApps = callTunnelApps;
    }
}
