/*
 * Static helpers that each always throw one exception type, building the message from their
 * arguments. They return void, so the compiler still treats code after a call as reachable;
 * FoldFeature's constructor, for example, continues after its checks.
 */
package unnamed;

import java.io.IOException;

public final class ThrowHelper {
  public static void throwClassCastException() {
    throw new ClassCastException();
  }

  public static void throwIllegalArgument(String message) {
    throw new IllegalArgumentException(message);
  }

  public static void throwIllegalArgumentValue(Object value) {
    // A null value makes toString throw NullPointerException instead of IllegalArgumentException.
    throw new IllegalArgumentException(value.toString());
  }

  public static void throwIllegalArgumentWith(Object value, String prefix) {
    // The prefix comes first: prefix "bad: " with value 5 gives "bad: 5", and a null value appends
    // "null".
    throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
  }

  public static void throwIllegalState(String message) {
    throw new IllegalStateException(message);
  }

  public static void throwIllegalStateWith(Object value, String prefix) {
    throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
  }

  public static void throwIndexOutOfBounds(
      String msg1, int index1, Object obj1, int index2, Object obj2) {
    // The parts are joined without separators: ("Index ", 5, " exceeds size ", 3, ".") gives
    // "Index 5 exceeds size 3.".
    throw new IndexOutOfBoundsException(
        new StringBuilder(msg1)
            .append(index1)
            .append(obj1)
            .append(index2)
            .append(obj2)
            .toString());
  }

  /**
   * IOException is checked, so callers must handle or declare it.
   */
  public static void throwIOException(Object value, String prefix) throws IOException {
    throw new IOException(new StringBuilder(prefix).append(value).toString());
  }

  public static void throwRuntimeException(String message) {
    throw new RuntimeException(message);
  }
}
