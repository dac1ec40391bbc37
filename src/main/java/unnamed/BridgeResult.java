package unnamed;

/**
 * The answer to one method call on a channel. deliver, replyJson and replyBoolean are success under
 * the names their callers use.
 */
public interface BridgeResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();

    default void deliver(Object result) {
        success(result);
    }

    default void replyJson(String json) {
        success(json);
    }

    default void replyBoolean(boolean value) {
        success(value);
    }
}
