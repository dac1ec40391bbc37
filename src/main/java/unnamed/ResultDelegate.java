package unnamed;

import java.util.HashMap;

/**
 * The text-processing requests waiting for an activity result: request code to the call to answer.
 */
public final class ResultDelegate {
    public final HashMap requests = new HashMap();
}
