package unnamed;

import android.os.SystemClock;

/** Kind 4: the elapsed-realtime clock in milliseconds, the clock of ConnectionGate. */
public final class ElapsedRealtimeClock implements ValueSupplier {
    public final int kind;

    public ElapsedRealtimeClock(int kind) {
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
