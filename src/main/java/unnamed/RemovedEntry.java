/*
 * Wraps a node to mark it removed; toString prints it as Removed[node].
 */
package unnamed;

public final class RemovedEntry {

    public final AbstractNode value;

    public RemovedEntry(AbstractNode entry) {
        this.value = entry;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.value + ']';
    }
}
