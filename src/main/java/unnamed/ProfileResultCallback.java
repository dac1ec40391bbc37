package unnamed;

/**
 * Result part of androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback: receives the
 * outcome of a profile write (ProfileInstaller's RESULT_* codes) with its data or error.
 */
public interface ProfileResultCallback {
    void reportResult(int resultCode, Object data);
}
