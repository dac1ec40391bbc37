/*
 * Pairs a tag with a full name, built from a prefix and a name, and an enabled flag.
 */
package unnamed;

public final class PrefixedTag {

    public final boolean enabled;

    public final String fullTag;

    public final String tag;

    /**
     * fullTag is the prefix followed by name.
     */
    public PrefixedTag(String tag, String name, String prefix, boolean enabled) {
        this.tag = tag;
        this.fullTag = prefix.concat(name);
        this.enabled = enabled;
    }

    /**
     * Uses the embedding package prefix with enabled=true.
     */
    public PrefixedTag(String tag, String name) {
        this(tag, name, "io.flutter.embedding.android.", true);
    }

    /**
     * Same prefix but enabled=false; the int argument is not used.
     */
    public PrefixedTag(int ignored, String tag, String name) {
        this(tag, name, "io.flutter.embedding.android.", false);
    }
}
