/*
 * Empty interface that only extends Cancellable and declares no members of its own.
 */
package unnamed;

public interface CallStep extends Cancellable {
}
