package unnamed;

/** One network with internet access: its type ("mobile", "wifi", "ethernet", "other"),
 * whether it is validated, whether it is the active one, and its handle. */
public final class NetworkCandidate {
    public final String type;

    public final boolean validated;

    public final boolean active;

    public final long handle;

    public NetworkCandidate(String type, boolean validated, boolean active, long handle) {
        type.getClass();
        this.type = type;
        this.validated = validated;
        this.active = active;
        this.handle = handle;
    }
}
