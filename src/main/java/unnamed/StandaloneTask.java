package unnamed;

/**
 * A coroutine started by launch: nobody waits for its result, so a failure that no parent takes
 * is reported as uncaught.
 */
public class StandaloneTask extends CoroutineBase {
    public StandaloneTask(ContextProvider context, boolean active) {
        super(context, active);
    }

    @Override
    public boolean handleJobException(Throwable exception) {
        SelfUpdateUtils.handleCoroutineException(this.context, exception);
        return true;
    }
}
