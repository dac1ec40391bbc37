package unnamed;

import java.io.Serializable;

/**
 * A failed result as it travels through resumeWith: any other value is a success.
 * MathUtils.exceptionOrNull reads it back and MathUtils.throwOnFailure rethrows it.
 */
public final class ResultFailure implements Serializable {
    public final Throwable exception;

    public ResultFailure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + this.exception + ")";
    }
}
