// Stand-in for androidx.window's listener lambdas. Kind 1 is the listener of
// WindowInfoTrackerImpl's layout flow: every layout it is given is offered to the flow's channel.
package unnamed

import kotlinx.coroutines.channels.ProducerScope

class LayoutChannelSender(@JvmField val kind: Int, @JvmField val target: Any?) : Consumer {
    @Suppress("UNCHECKED_CAST")
    override fun accept(obj: Any?) {
        // A full or closed channel drops the layout, as the flow's trySend does.
        (target as ProducerScope<Any?>).trySend(obj)
    }
}
