package unnamed

import android.app.Activity
import androidx.window.layout.WindowInfoTrackerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow

/** Тело двух корутин: kind 0 — запускает производителя канала для потока и отдаёт всё из него сборщику;
 * иначе — подписывает слушателя на Activity и держит подписку, пока канал не закроют. */
@OptIn(InternalCoroutinesApi::class)
class CoroutineTask(val first: Any?, val second: Any?, val kind: Int) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(scope: Any?) {
        // Any kind other than 0 takes the second branch, and the casts there need scope to be a
        // ProducerScope; wrong types throw ClassCastException.
        when (kind) {
            0 -> {
                val collector = first as FlowCollector<Any?>
                val flow = second as ChannelFlow<Any?>
                // produceImpl starts the producer in the given scope; emitAll suspends until that
                // channel is drained or closed.
                collector.emitAll(flow.produceImpl(scope as CoroutineScope))
            }

            else -> {
                val tracker = first as WindowInfoTrackerImpl
                val producer = scope as ProducerScope<Any?>
                val listener = LayoutChannelSender(1, producer)
                tracker.windowBackend.registerLayoutChangeCallback(second as Activity, DirectExecutor(), listener)
                // подписка живёт, пока канал не закроют
                producer.awaitClose(LayoutCallbackRemover(tracker, listener))
            }
        }
    }
}
