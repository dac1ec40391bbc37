package unnamed;

import java.util.concurrent.CancellationException;

/**
 * The cancellation of a job: names the job, and keeps the failure that caused it, if any.
 */
public final class JobCancellation extends CancellationException {
    public final AbstractJob job;

    public JobCancellation(String message, Throwable cause, AbstractJob job) {
        super(message);
        this.job = job;
        if (cause != null) {
            initCause(cause);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
