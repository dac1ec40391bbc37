package unnamed;

import android.content.pm.PackageInfo;

/**
 * PackageInfo calls that exist from API 28; callers check the level first.
 */
public abstract class VersionCodes {

    // The full version code: versionCodeMajor in the high 32 bits, versionCode in the low.
    public static long obtain(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
