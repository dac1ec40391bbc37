/*
 * Routes activity results to registered result delegates. The router keeps the host activity and
 * several sets of its own. onActivityResult walks a snapshot of the delegates and passes each
 * matching pending request the text the result carries.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class ActivityResultRouter {
    public final Activity activity;
    public final HashSet bindings = new HashSet();
    public final HashSet delegates = new HashSet();
    public final HashSet pendingRequests = new HashSet();
    public final HashSet pendingPermissions = new HashSet();
    public final HashSet activeRequests;

    public ActivityResultRouter(Activity activity, LifecycleRegistry lifecycleSource) {
        new HashSet();
        this.activeRequests = new HashSet();
        this.activity = activity;
        new HiddenLifecycleReference(lifecycleSource);
    }

    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Iterating a copy lets a delegate's callback change the delegates set without breaking
        // this loop.
        Iterator it = new HashSet(this.delegates).iterator();
        boolean handled = false;
        while (it.hasNext()) {
            ResultDelegate resultDelegate = (ResultDelegate) it.next();
            HashMap map = resultDelegate.requests;
            if (map.containsKey(Integer.valueOf(requestCode))) {
                // The PROCESS_TEXT extra is read only on RESULT_OK. Any other result code delivers
                // null to the request.
                String stringExtra = resultCode == Activity.RESULT_OK ? intent.getStringExtra("android.intent.extra.PROCESS_TEXT") : null;
                // Removing the entry means a delegate answers a request code once; a later result
                // with the same code finds nothing. The method returns true if at least one
                // delegate held the code.
                BridgeResult bridgeResult = (BridgeResult) map.remove(Integer.valueOf(requestCode));
                bridgeResult.deliver(stringExtra);
                handled = true;
            }
        }
        return handled;
    }
}
