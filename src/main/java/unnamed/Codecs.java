package unnamed;

/**
 * The method codec channels use. The tree carries one method codec, the JSON one in
 * VpnSessionGuard, so STANDARD is that codec: arguments travel as JSON and
 * BridgeCall.argument hands them out as maps, lists and plain values.
 */
public final class Codecs {
    // Kind 13 is the JSON method codec; its methods do not depend on the kind.
    public static final MethodCodec STANDARD = new VpnSessionGuard(13);
}
