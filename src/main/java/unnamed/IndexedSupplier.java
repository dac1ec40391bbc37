package unnamed;

import android.os.SystemClock;

/** Kind 4: the elapsed-realtime clock in milliseconds, the clock of ConnectionGate. */
public final class IndexedSupplier implements ValueSupplier {
    public final int kind;

    public IndexedSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (kind) {
            default:
                return SystemClock.elapsedRealtime();
        }
    }
}
