/*
 * Two distinct singleton marker instances of the same class.
 */
package unnamed;

public final class MarkerObjects extends NetworkUtils {
   public static final MarkerObjects FIRST_MARKER = new MarkerObjects();
   public static final MarkerObjects SECOND_MARKER = new MarkerObjects();
}
