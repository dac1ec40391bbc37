package unnamed;

/**
 * A handle whose dispose releases what it holds; disposing twice does nothing more.
 */
public interface Disposable {
    void dispose();
}
