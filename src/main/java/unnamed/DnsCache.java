package unnamed;

import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The call DNS proxy's memory of IPv4 answers, kept across restarts: one line per name,
 * "name TAB savedAt TAB a.b.c.d,...". Entries older than 14 days are not answered from and are
 * dropped at the next save. Use under lock.
 */
public final class DnsCache {
    public final Object lock = new Object();
    public final PrefsReader reader;
    public final PrefsWriter writer;
    public final PrefsReader clock = new PrefsReader(null, 1);
    public LinkedHashMap<String, CacheEntry> loaded;

    public DnsCache(PrefsReader reader, PrefsWriter writer) {
        this.reader = reader;
        this.writer = writer;
    }

    /** The entries by name, read from the preferences on first use. */
    public final Map<String, CacheEntry> entries() {
        if (loaded != null) return loaded;
        loaded = new LinkedHashMap<>();
        final String raw = (String) reader.get();
        if (raw == null) return loaded;
        for (final String line : raw.split("\n")) {
            final String[] parts = line.split("\t");
            if (parts.length != 3 || parts[0].isEmpty()) continue;
            final Long savedAt = kotlin.text.StringsKt.toLongOrNull(parts[1]);
            if (savedAt == null) continue;
            final ArrayList addresses = new ArrayList();
            try {
                for (final String address : parts[2].split(",")) {
                    // Only literal IPv4 addresses are saved, so this never asks a resolver.
                    if (!address.isEmpty()) addresses.add(InetAddress.getByName(address).getAddress());
                }
            } catch (Throwable cause) {
                continue;
            }
            if (!addresses.isEmpty()) loaded.put(parts[0], new CacheEntry(addresses, savedAt));
        }
        return loaded;
    }

    /** Remembers the addresses of a name; an empty list leaves the earlier entry in place. */
    public final void put(String name, List addresses) {
        if (addresses.isEmpty()) return;
        synchronized (lock) {
            final long now = ((Number) clock.get()).longValue();
            final Map<String, CacheEntry> entries = entries();
            entries.put(name, new CacheEntry(addresses, now));
            final StringBuilder text = new StringBuilder();
            for (final Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
                if (now - entry.getValue().savedAt > 1209600000L) continue;
                final StringBuilder line = new StringBuilder(entry.getKey()).append('\t')
                    .append(entry.getValue().savedAt).append('\t');
                try {
                    for (int i = 0; i < entry.getValue().addresses.size(); i++) {
                        if (i > 0) line.append(',');
                        line.append(InetAddress.getByAddress((byte[]) entry.getValue().addresses.get(i)).getHostAddress());
                    }
                } catch (Throwable cause) {
                    continue;
                }
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
            try {
                writer.save(text.toString());
            } catch (Throwable cause) {
                Log.d("ZalneRenVideo", "память DNS звонка не записана", cause);
            }
        }
    }
}
