package unnamed;

/**
 * Copy of androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback: besides the result, it
 * hears that the app's baseline profile was found compressed.
 */
public interface ProfileDiagnostics extends ProfileResultCallback {
    void reportCompressed();
}
