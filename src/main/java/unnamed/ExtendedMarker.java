/*
 * A marker interface that adds nothing to Cancellable beyond tagging implementing types.
 */
package unnamed;

public interface ExtendedMarker extends Cancellable {}
