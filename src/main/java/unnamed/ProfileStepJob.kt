package unnamed

/**
 * Each step only forwards to its receiver's own call, adding nothing.
 */
internal suspend fun RoomBoostController.joinRoomsStep(rooms: List<String>) = joinSecondRoom(rooms)
internal suspend fun ProfileSource.profileSourceStep(owner: UpdateOwner) = collect(ValueCollector(1, owner))
internal suspend fun RequestHandler.requestHandlerStep(target: RoomRaceTarget) = handle(target)
