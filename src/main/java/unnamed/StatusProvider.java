package unnamed;

/**
 * Read-only view of whether something is running and what its current State is.
 */
public interface StatusProvider {
   boolean isRunning();

   State getState();
}
