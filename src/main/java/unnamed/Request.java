package unnamed;

/** What a RequestHandler step runs for: the room of a room race (ProfileStepJob). Its callers read no member. */
public interface Request {
}
