// Stand-in for androidx.profileinstaller.ProfileInstallerInitializer (androidx.profileinstaller,
// an AAR not served here): the startup initializer that schedules the baseline profile write
// (CoreTask kinds 2 to 4). The code names it only as a type, so it holds no members.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
