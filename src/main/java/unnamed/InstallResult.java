package unnamed;

/**
 * How the watch's own download and install ended.
 */
public enum InstallResult {
    // A download from the button held the lock.
    BUSY,
    // No file came.
    NO_FILE,
    // The person waits in the window, which installs.
    HANDED_OVER,
    // The install session was committed.
    STARTED,
    // The install session did not start.
    FAILED
}
