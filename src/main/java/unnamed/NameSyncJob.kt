package unnamed

internal suspend fun RoomBoostController.syncNames(record: ReleaseReason) {
    // The lock covers every drop and is released in finally even if one throws.
    callLock.lock()
    try {
        val reason = record.reason

        // обход по копии списка
        for (name in joinedRooms.toList()) {
            dropRoom(
                roomId = name,
                note = reason
            )
        }
    }
    finally {
        callLock.unlock(null)
    }
}
