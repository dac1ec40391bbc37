package unnamed;

/**
 * A version "major.minor.patch[-pre]"; pre is empty for a release.
 */
public final class SemanticVersion {
    public final int major;
    public final int minor;
    public final int patch;
    public final String pre;

    public SemanticVersion(int major, int minor, int patch, String pre) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.pre = pre;
    }
}
