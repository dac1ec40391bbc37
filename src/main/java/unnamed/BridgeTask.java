package unnamed;

import com.zalneren.zalneren_app.MainActivity;

/**
 * Runs a bridge call's task off the main thread and answers the call with its value on the main
 * thread. Kind 0 answers with the value as it is. Kind 1 answers with JSON text; a task that
 * throws is answered with the text that onError makes of the throwable.
 */
public final class BridgeTask implements Runnable {
    public final int kind;
    public final ValueTask task;
    public final ResultTransformer onError;
    public final MainActivity activity;
    public final BridgeResult result;

    public BridgeTask(ValueTask task, MainActivity activity, BridgeResult result, int kind) {
        this.kind = kind;
        this.task = task;
        this.onError = null;
        this.activity = activity;
        this.result = result;
    }

    public BridgeTask(ValueTask task, ResultTransformer onError, MainActivity activity, BridgeResult result, int kind) {
        this.kind = kind;
        this.task = task;
        this.onError = onError;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Object value = this.task.get();
                this.activity.runOnUiThread(new BackgroundTask2(3, this.result, value));
                return;
            }
            default: {
                String json;
                try {
                    json = (String) this.task.get();
                } catch (Throwable th) {
                    json = (String) this.onError.transform(th);
                }
                this.activity.runOnUiThread(new BackgroundTask2(1, this.result, json));
                return;
            }
        }
    }
}
