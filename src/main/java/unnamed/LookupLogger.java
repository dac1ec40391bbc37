package unnamed;

/**
 * Receives the diagnostic lines of a native library lookup (VpnSessionGuard.findNativeLib): a
 * format and its arguments, as for String.format.
 */
public interface LookupLogger {
    void logLookup(String format, Object[] args);
}
