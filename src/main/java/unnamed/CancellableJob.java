package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends JobBase {
  /**
   * Cancels this job.
   *
   * @see CancellationException
   */
  void cancel(CancellationException cause);

    /** Returns whether this job is active. */
    boolean isActive();

}
