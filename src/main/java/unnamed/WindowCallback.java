/*
 * Interface extending Cancellable with no members of its own.
 */
package unnamed;

public interface WindowCallback extends Cancellable {
}
