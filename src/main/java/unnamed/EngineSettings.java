package unnamed;

/**
 * The platform-view settings an engine is built with; engines of a group each get their own.
 */
public final class EngineSettings {
}
