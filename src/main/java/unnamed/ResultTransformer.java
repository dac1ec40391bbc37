/*
 * Cancellable that maps one result object to another through transform.
 */
package unnamed;

public interface ResultTransformer extends Cancellable {
    Object transform(Object obj);
}
