package unnamed;

import android.util.Log;

/**
 * Kind 9: a ConnectionGate's recovery. The host is asked to bring the provider back; success
 * clears the failures, a failure counts one more (two skip the provider's rooms).
 */
public final class ProviderRecoveryTask implements Runnable {
    public final int kind;

    public final Object target;

    public ProviderRecoveryTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                ConnectionGate gate = (ConnectionGate) target;
                boolean ok = false;
                try {
                    ok = gate.host.recoverProvider();
                } catch (Throwable th) {
                    Log.w("ZalneRenVideo", "API звонков не вернули", th);
                }
                synchronized (gate.lock) {
                    gate.recovering = false;
                    gate.failures = ok ? 0 : gate.failures + 1;
                    gate.lastTimestamp = ((Number) gate.clock.get()).longValue();
                }
                Log.i("ZalneRenVideo", ok ? "API звонков снова в доступе" : "API звонков не отвечает (" + gate.failures + ")");
        }
    }
}
