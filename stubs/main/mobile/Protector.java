// Stand-in for the gomobile interface of the native core libzalneren_mobile through which the
// call-room runtime asks the app to protect a socket from the VPN (unnamed.ProtectorAdapter
// implements it).
package mobile;

public interface Protector {
    boolean protect(long fd);
}
