package unnamed;

import java.util.LinkedHashMap;

/** Remembered multichannel results per network key, oldest first (at most 16). */
public final class MuxMemory {
    public final LinkedHashMap entries;

    public MuxMemory(LinkedHashMap entries) {
        entries.getClass();
        this.entries = entries;
    }
}
