// Stand-in for androidx.window's WindowBackend: where listeners of an activity's window layout
// are registered and unregistered.
package androidx.window.layout.adapter

import android.app.Activity
import java.util.concurrent.Executor
import unnamed.Consumer

interface WindowBackend {
    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, callback: Consumer)

    fun unregisterLayoutChangeCallback(callback: Consumer)
}
