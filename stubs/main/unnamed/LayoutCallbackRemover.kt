// Stand-in for androidx.window's lambda that WindowInfoTrackerImpl's layout flow runs when its
// channel closes, unregistering its listener from the tracker's backend.
package unnamed

import androidx.window.layout.WindowInfoTrackerImpl

class LayoutCallbackRemover(@JvmField val tracker: WindowInfoTrackerImpl, @JvmField val listener: Consumer) : () -> Unit {
    override fun invoke() {
        tracker.windowBackend.unregisterLayoutChangeCallback(listener)
    }
}
