// Stand-in for androidx.window's WindowBackend under its obfuscated name `es`: where listeners of
// an activity's window layout are registered (`b`) and unregistered.
package unnamed

import android.app.Activity
import java.util.concurrent.Executor

interface es {
    fun b(activity: Activity, executor: Executor, callback: ProbeTarget)

    fun unregister(callback: ProbeTarget)
}
