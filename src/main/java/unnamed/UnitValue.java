/*
 * Singleton no-result value, returned by the coroutine and action classes here, that prints as
 * "kotlin.Unit".
 */
package unnamed;

public final class UnitValue {
  public static final UnitValue INSTANCE = new UnitValue();

  @Override
  public final String toString() {
    return "kotlin.Unit";
  }
}
