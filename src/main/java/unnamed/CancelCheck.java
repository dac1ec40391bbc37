package unnamed;

/**
 * Asked by a room race before each step; a TRUE answer ends the race.
 */
public interface CancelCheck {
    Object isCancelled();
}
