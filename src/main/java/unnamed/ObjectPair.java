/*
 * Serializable pair with two final, nullable values; equality compares both positions through
 * areEqual.
 */
package unnamed;

import java.io.Serializable;

public final class ObjectPair implements Serializable {
   public final Object first;

   public final Object second;

   public ObjectPair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   public final Object getFirst() {
      return this.first;
   }

   public final Object getSecond() {
      return this.second;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      }
      if(!(other instanceof ObjectPair)) {
         return false;
      }
      ObjectPair pair = (ObjectPair)other;
      if(!SelfUpdateUtils.areEqual(this.first, pair.first)) {
         return false;
      }
      return SelfUpdateUtils.areEqual(this.second, pair.second);
   }

   @Override
   public final int hashCode() {
      Object first = this.first;
      // Uses the usual multiplier 31 and treats null as 0; for element hashes 2 and 5 the result
      // is 2*31+5 = 67.
      int result = (first == null ? 0 : first.hashCode()) * 31;
      Object second = this.second;
      return result + (second != null ? second.hashCode() : 0);
   }

   @Override
   public final String toString() {
      // Prints as (first, second); a null element appears as the text null.
      return "(" + this.first + ", " + this.second + ")";
   }
}
