/*
 * Abstract subclass of MathUtils that adds no members of its own.
 */
package unnamed;

public abstract class BaseFlow extends MathUtils {
}
