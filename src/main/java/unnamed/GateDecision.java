package unnamed;

/**
 * What a gate says about starting a room of the race. The ordinals are read by
 * CallRoomManager.connectRace: 0 starts the room, 1 holds starting, 2 skips the room.
 */
public enum GateDecision {
    LAUNCH,
    HOLD,
    SKIP
}
