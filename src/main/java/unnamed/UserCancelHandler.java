package unnamed;

/**
 * A cancel handler supplied by the code that suspends.
 */
public interface UserCancelHandler {
    void invoke(Throwable cause);
}
