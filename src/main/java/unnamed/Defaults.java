/*
 * Holds two dispatcher singletons as static defaults, the second assigned in a static initializer.
 */
package unnamed;

public abstract class Defaults {

	public static final DefaultDispatcher primaryDefault = DefaultDispatcher.INSTANCE;

	public static final SecondaryDispatcher secondaryDefault;

	static {
		int i = SchedulerConfig.level;
		secondaryDefault = SecondaryDispatcher.INSTANCE;
	}
}
