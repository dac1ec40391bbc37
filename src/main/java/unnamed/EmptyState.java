/*
 * StatusProvider with no State whose running flag is fixed at construction. toString prints
 * Empty{Active} or Empty{New}.
 */
package unnamed;

public final class EmptyState implements StatusProvider {
    public final boolean isActive;

    public EmptyState(boolean active) {
        this.isActive = active;
    }

    @Override // unnamed.StatusProvider
    public final State getState() {
        // Always null, unlike list-bearing states, so a caller checking getState() sees no linked
        // handlers.
        return null;
    }

    @Override // unnamed.StatusProvider
    public final boolean isRunning() {
        return this.isActive;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Empty{");
        sb.append(this.isActive ? "Active" : "New");
        sb.append('}');
        return sb.toString();
    }
}
