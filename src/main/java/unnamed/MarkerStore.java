package unnamed;

/**
 * Where the updater's "installer opened" marker is kept (VpnSessionGuard.onUpdaterOpened and
 * onUpdaterFinished). Writing null clears it.
 */
public interface MarkerStore {
    void write(String marker);
}
