package unnamed;

/**
 * Holds one StatusProvider, set once at construction.
 */
public final class StateBox {
   public final StatusProvider state;

   public StateBox(StatusProvider state) {
      super();
      this.state = state;
   }
}
