/*
 * A single comparator class whose ordering is picked by the kind given at construction. Kinds 0 to
 * 5 each cast both arguments to a different type, and any other kind orders notes by their atMs
 * time. Passing objects of the wrong type for the kind throws ClassCastException.
 */
package unnamed;

import android.app.ApplicationExitInfo;
import android.content.pm.PackageInfo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class KeyedComparator implements Comparator {
    public final int kind;

    public KeyedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.kind) {
            case 0:
                String left = ((PackageInfo) o1).packageName;
                String right = ((PackageInfo) o2).packageName;
                // Null package names sort before all others, and two nulls compare equal.
                if (left != null) {
                    return right != null ? left.compareTo(right) : 1;
                }
                return right == null ? 0 : -1;
            case 1:
                // Addresses that are not IPv6 sort before IPv6 ones; two addresses of the same
                // family compare equal.
                return Integer.valueOf((InetAddress) o1 instanceof Inet6Address ? 1 : 0).compareTo((InetAddress) o2 instanceof Inet6Address ? 1 : 0);
            case 2:
                // The values are read from o2 and then o1, which reverses the order. Larger values
                // come first, and a null value sorts after every non-null one.
                Long left2 = (Long) ((Map.Entry) o2).getValue();
                Long right2 = (Long) ((Map.Entry) o1).getValue();
                if (left2 != null) {
                    return right2 != null ? left2.compareTo(right2) : 1;
                }
                return right2 == null ? 0 : -1;
            case 3:
                return Long.valueOf(((ApplicationExitInfo) o1).getTimestamp()).compareTo(Long.valueOf(((ApplicationExitInfo) o2).getTimestamp()));
            case 4:
                String left3 = (String) ((ObjectPair) o1).first;
                Locale locale = Locale.ROOT;
                // Both keys are lowercased with the root locale, so "Beta" and "beta" compare
                // equal whatever the device language.
                String lowerCase = left3.toLowerCase(locale);
                String right3 = (String) ((ObjectPair) o2).first;
                String lowerCase2 = right3.toLowerCase(locale);
                return lowerCase.compareTo(lowerCase2);
            case 5:
                // Same reversed, nulls-last ordering as kind 2, applied to the second element of
                // the pair held as each entry's value.
                Long left4 = (Long) ((ObjectPair) ((Map.Entry) o2).getValue()).second;
                Long right4 = (Long) ((ObjectPair) ((Map.Entry) o1).getValue()).second;
                if (left4 != null) {
                    return right4 != null ? left4.compareTo(right4) : 1;
                }
                return right4 == null ? 0 : -1;
            default:
                return Long.valueOf(((Note) o1).atMs).compareTo(((Note) o2).atMs);
        }
    }
}
