package unnamed;

/**
 * Holds one StatusProvider, set once at construction.
 */
public final class ChannelHolder {
   public final StatusProvider channel;

   public ChannelHolder(StatusProvider channel) {
      super();
      this.channel = channel;
   }
}
