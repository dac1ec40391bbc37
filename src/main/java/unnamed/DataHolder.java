/*
 * Adds no members of its own; it only extends Cancellable.
 */
package unnamed;

public interface DataHolder extends Cancellable {
}
