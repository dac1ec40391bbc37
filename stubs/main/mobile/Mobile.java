// Stand-in for the gomobile binding class mobile.Mobile of the native core libzalneren_mobile,
// which is not in this repository: it hands out call-room runtimes (mobile.Runtime, also a
// stand-in).
package mobile;

public abstract class Mobile {
    private Mobile() {}

    public static Runtime new_() {
        return new Runtime();
    }
}
