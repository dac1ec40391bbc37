package unnamed;

/**
 * The block awaitClose runs once the producer's channel is closed or the producer is cancelled.
 */
public interface JobState {
    void invoke();
}
