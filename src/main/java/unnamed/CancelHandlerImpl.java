package unnamed;

import java.util.concurrent.ScheduledFuture;

// CancelHandlerImpl: Обработчик отмены.
public final class CancelHandlerImpl implements CancellationHandler {

    // -------------------------------------------------------------------------
    // ПОЛЯ
    // -------------------------------------------------------------------------

    public final int kind;
    public final Object value;

    // -------------------------------------------------------------------------
    // КОНСТРУКТОРЫ
    // -------------------------------------------------------------------------

    public CancelHandlerImpl(int kind, Object value) {
        // Nothing is checked here; kind alone decides how toString reads value.
        this.kind = kind;
        this.value = value;
    }

    // -------------------------------------------------------------------------
    // МЕТОДЫ
    // -------------------------------------------------------------------------

    /**
     * Kind 0 cancels the future without interrupting a run in progress, kind 1 calls the user's
     * handler with the cause, and any other kind disposes the handle.
     */
    @Override
    public final void invoke(Throwable cause) {
        switch (this.kind) {
            case 0:
                ((ScheduledFuture) this.value).cancel(false);
                return;
            case 1:
                ((UserCancelHandler) this.value).invoke(cause);
                return;
            default:
                ((Disposable) this.value).dispose();
        }
    }

    @Override
    public final String toString() {
        int i = this.kind;
        Object obj = this.value;
        // Kind 0 casts value to ScheduledFuture and any kind other than 0 or 1 casts it to
        // Disposable, so a non-null value of another type throws ClassCastException.
        switch (i) {
            case 0:
                return "CancelFutureOnCancel[" + ((ScheduledFuture) obj) + ']';
            case 1:
                // Kind 1 never prints value; it shows this object's identity hash instead.
                return "CancelHandler.UserSupplied[" + UserCancelHandler.class.getSimpleName() + '@' + SharedUtils.identityHex(this) + ']';
            default:
                return "DisposeOnCancel[" + ((Disposable) obj) + ']';
        }
    }
}
