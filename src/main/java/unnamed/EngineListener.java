package unnamed;

/**
 * Ties an engine back to the group that made it.
 */
public final class EngineListener {
    public final EngineGroup group;
    public final EngineInstance engine;

    public EngineListener(EngineGroup group, EngineInstance engine) {
        this.group = group;
        this.engine = engine;
    }
}
