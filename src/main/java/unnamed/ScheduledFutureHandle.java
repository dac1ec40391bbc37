/*
 * Disposable wrapper over a scheduled future.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;

public final class ScheduledFutureHandle implements Disposable {
  public final ScheduledFuture future;

  public ScheduledFutureHandle(ScheduledFuture future) {
    this.future = future;
  }

  @Override
  public final void dispose() {
    // Passing false cancels future runs without interrupting a run already in progress.
    this.future.cancel(false);
  }

  @Override
  public final String toString() {
    return "DisposableFutureHandle[" + this.future + "]";
  }
}
