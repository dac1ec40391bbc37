package unnamed;

// ResolvedJob: Фоновая задача.
public class ResolvedJob extends AbstractJob {

    // -------------------------------------------------------------------------
    // ПОЛЯ
    // -------------------------------------------------------------------------

    public final boolean handlesException;

    // -------------------------------------------------------------------------
    // КОНСТРУКТОРЫ
    // -------------------------------------------------------------------------

    public ResolvedJob() {
        // Passes true to AbstractJob, then calls initParentJob with no parent before the parent
        // handle is read.
        super(true);
        initParentJob(null);
        JobHolderBase jobHolder;
        // The parent handle is read through the shared field updater; only a CancelHandler handle
        // leads on to a parent job.
        ParentHandle parentHandle = (ParentHandle) AbstractJob.PARENT_HANDLE.get(this);
        if (parentHandle instanceof CancelHandler) {
            jobHolder = (CancelHandler) parentHandle;
        } else {
            jobHolder = null;
        }
        // handlesException is set once here: true if some ancestor handles exceptions, false when
        // the chain ends at a handle that is not a CancelHandler.
        if (jobHolder != null) {
            AbstractJob job = jobHolder.getJob();
            // Поднимаемся по цепочке родителей, пока кто-то из них не обработает исключение
            while (true) {
                if (job.handlesException()) {
                    this.handlesException = true;
                    return;
                }
                ParentHandle ancestorHandle = (ParentHandle) AbstractJob.PARENT_HANDLE.get(job);
                if (ancestorHandle instanceof CancelHandler) {
                    jobHolder = (CancelHandler) ancestorHandle;
                } else {
                    jobHolder = null;
                }
                if (jobHolder == null) {
                    break;
                }
                job = jobHolder.getJob();
            }
        }
        this.handlesException = false;
    }

    // -------------------------------------------------------------------------
    // МЕТОДЫ
    // -------------------------------------------------------------------------

    @Override
    public final boolean handlesException() {
        // Fixed at construction; later changes to the parent chain do not affect it.
        return this.handlesException;
    }

    @Override
    public final boolean onCancelComplete() {
        return true;
    }
}
