package unnamed;

/**
 * The handle that holds nothing: returned when no handler was installed.
 */
public final class Status implements Disposable, ParentHandle {
    public static final Status NONE = new Status();

    @Override
    public void dispose() {
    }

    @Override
    public boolean childCancelled(Throwable cause) {
        return false;
    }
}
