package unnamed;

/**
 * State of a suspended call not yet resumed or cancelled, with no cancel handler.
 */
public final class UndecidedMarker {
    public static final UndecidedMarker INSTANCE = new UndecidedMarker();
}
