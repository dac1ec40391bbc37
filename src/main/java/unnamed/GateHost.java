package unnamed;

/** The side a ConnectionGate asks to bring a call provider's sign-in service back in reach. */
public interface GateHost {
    /** Blocks while it tries; true when the provider can be tried again. */
    boolean recoverProvider();
}
