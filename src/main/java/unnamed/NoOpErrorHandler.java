/*
 * ResolvedJob whose exception handler always returns false.
 */
package unnamed;

public final class NoOpErrorHandler extends ResolvedJob {

    @Override // unnamed.ResolvedJob
    public final boolean handleException(Throwable th) {
        return false;
    }
}
