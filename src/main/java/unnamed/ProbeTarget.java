package unnamed;

/**
 * Copy of androidx.core.util.Consumer: takes one value.
 */
public interface ProbeTarget {
    void accept(Object obj);
}
