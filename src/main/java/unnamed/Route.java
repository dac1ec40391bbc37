package unnamed;

/**
 * The local SOCKS5 proxy of a call-room runtime: "host:port" and its credentials.
 */
public final class Route {
    public final String address;
    public final String user;
    public final String password;

    public Route(String address, String user, String password) {
        this.address = address;
        this.user = user;
        this.password = password;
    }
}
