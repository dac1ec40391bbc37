package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A stream of values collected step by step (kotlinx.coroutines' Flow). */
typealias ProfileSource = Flow<Any?>

/** Takes each value it is handed. */
fun interface UpdateOwner {
    fun update(value: Any?)
}

/** Kind 1: each collected value goes to the owner. */
class ValueCollector(val kind: Int, val owner: UpdateOwner) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            else -> owner.update(value)
        }
    }
}
