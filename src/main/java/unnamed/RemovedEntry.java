package unnamed;

public final class RemovedEntry {

    public final Entry value;

    public RemovedEntry(Entry entry) {
        this.value = entry;
    }

    @Override
    public final String toString() {
        // Renders as Removed[value].
        return "Removed[" + this.value + ']';
    }
}
