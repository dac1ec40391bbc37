package unnamed;

/** Why the call rooms are let go; its reason is the note each dropped room is left with. */
public final class ReleaseReason {
    public final String reason;

    public ReleaseReason(String reason) {
        this.reason = reason;
    }
}
