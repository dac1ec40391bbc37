package unnamed;

/**
 * Merged class of named markers, each one compared by reference. Kind 3 is a kotlinx.coroutines
 * internal Symbol, shown as its name in angle brackets. Kind 1 is a fold's type and kind 2 its
 * state (androidx.window's HardwareFoldingFeature.Type and .State), shown as the bare name.
 */
public final class FoldEnum {
    public static final FoldEnum FOLD = new FoldEnum(1, "FOLD");
    public static final FoldEnum HINGE = new FoldEnum(1, "HINGE");
    public static final FoldEnum FLAT = new FoldEnum(2, "FLAT");
    public static final FoldEnum HALF_OPENED = new FoldEnum(2, "HALF_OPENED");

    public final int kind;

    public final String name;

    public FoldEnum(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 3:
                return "<" + this.name + ">";
            default:
                return this.name;
        }
    }
}
