package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Each step only forwards to its receiver's own call, adding nothing.
 */
internal suspend fun RoomBoostController.joinRoomsStep(rooms: List<String>) = joinSecondRoom(rooms)
internal suspend fun ProfileSource.profileSourceStep(owner: UpdateOwner) = collect(ValueCollector(1, owner))
internal suspend fun RequestHandler.requestHandlerStep(target: Request) = handle(target)

/**
 * RequestHandler is a suspend function compiled by hand: it takes the request and a continuation
 * of the coroutine clone, and answers SuspendState.COROUTINE_SUSPENDED when its result comes later
 * through that continuation.
 */
private suspend fun RequestHandler.handle(request: Request): Any? = suspendCoroutineUninterceptedOrReturn { done ->
    invoke(request, object : CoroutineContinuation {
        override fun getContext(): ContextProvider = EmptyContext.INSTANCE

        override fun resumeWith(result: Any?) = done.resumeWith(Result.success(result))
    })
}
