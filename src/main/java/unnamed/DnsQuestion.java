package unnamed;

/**
 * The first question of a DNS query: its name (lower case, no trailing dot) and its type.
 */
public final class DnsQuestion {
    public final String name;
    public final int type;

    public DnsQuestion(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
