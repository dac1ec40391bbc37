package unnamed;

public final class PrefixedTag {

    public final boolean enabled;

    public final String fullTag;

    public final String tag;

    /**
     * fullTag is the prefix followed by str2.
     */
    public PrefixedTag(String str, String str2, String str3, boolean z) {
        this.tag = str;
        this.fullTag = str3.concat(str2);
        this.enabled = z;
    }

    /**
     * Uses the default prefix, enabled.
     */
    public PrefixedTag(String str, String str2) {
        this(str, str2, "io.flutter.embedding.android.", true);
    }

    /**
     * The int argument is ignored. Same prefix, disabled.
     */
    public PrefixedTag(int i, String str, String str2) {
        this(str, str2, "io.flutter.embedding.android.", false);
    }
}
