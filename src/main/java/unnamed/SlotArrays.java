/*
 * Two parallel arrays of the same size, holding values and waiters slot by slot.
 */
package unnamed;

public final class SlotArrays {
   public final Object[] values;

   public final TraceElement[] waiters;

   public SlotArrays(int size, ContextProvider provider) {
      this.values = new Object[size];
      this.waiters = new TraceElement[size];
   }
}
