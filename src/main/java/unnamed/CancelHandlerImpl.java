package unnamed;

import java.util.concurrent.ScheduledFuture;

// CancelHandlerImpl: Обработчик отмены.
public final class CancelHandlerImpl implements CancelHandler2 {

    // -------------------------------------------------------------------------
    // ПОЛЯ
    // -------------------------------------------------------------------------

    public final int kind;
    public final Object value;

    // -------------------------------------------------------------------------
    // КОНСТРУКТОРЫ
    // -------------------------------------------------------------------------

    public CancelHandlerImpl(int i, Object obj) {
        // Nothing is checked here; kind alone decides how toString reads value.
        this.kind = i;
        this.value = obj;
    }

    // -------------------------------------------------------------------------
    // МЕТОДЫ
    // -------------------------------------------------------------------------

    @Override
    public final String toString() {
        int i = this.kind;
        Object obj = this.value;
        // Kind 0 casts value to ScheduledFuture and any kind other than 0 or 1 casts it to
        // DisposeHandle, so a non-null value of another type throws ClassCastException.
        switch (i) {
            case 0:
                return "CancelFutureOnCancel[" + ((ScheduledFuture) obj) + ']';
            case 1:
                // Kind 1 never prints value; it shows this object's identity hash instead.
                return "CancelHandler.UserSupplied[" + UserCancelHandler.class.getSimpleName() + '@' + SharedUtils.identityHex(this) + ']';
            default:
                return "DisposeOnCancel[" + ((DisposeHandle) obj) + ']';
        }
    }
}
