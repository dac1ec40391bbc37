package unnamed;

/**
 * Copy of androidx.core.util.Consumer: takes one value.
 */
public interface Consumer {
    void accept(Object obj);
}
