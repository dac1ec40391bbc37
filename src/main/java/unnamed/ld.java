package unnamed;

/**
 * A completion handler supplied from outside the job machinery.
 */
public interface ld {
    void d(Throwable cause);
}
