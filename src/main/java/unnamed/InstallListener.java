package unnamed;

/**
 * Hears whether the package installer opened. Kind 0 answers the bridge call that asked for the
 * install: true when it opened, else an "установщик" error with the detail for the person.
 */
public final class InstallListener implements SuspendTwoArgFunction {
    public final int kind;
    public final BridgeResult result;

    public InstallListener(int kind, BridgeResult result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object invoke(Object opened, Object detail) {
        if (((Boolean) opened).booleanValue()) {
            this.result.success(true);
        } else {
            this.result.error("установщик", (String) detail, null);
        }
        return UnitValue.INSTANCE;
    }
}
