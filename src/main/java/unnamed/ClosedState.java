/*
 * Channel state that records the cause of closing. Two instances are equal when their causes match
 * through areEqual, and a null cause hashes to 0 and prints as Closed(null).
 */
package unnamed;

public final class ClosedState extends ChannelState {
   public final Throwable cause;

   public ClosedState(Throwable cause) {
      this.cause = cause;
   }

   @Override
   public final boolean equals(Object other) {
      if(other instanceof ClosedState) {
         ClosedState state = (ClosedState)other;
         if(SelfUpdateUtils.areEqual(this.cause, state.cause)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      Throwable cause = this.cause;
      if(cause != null) {
         return cause.hashCode();
      }

      return 0;
   }

   @Override
   public final String toString() {
      return "Closed(" + this.cause + ")";
   }
}
