package unnamed;

import java.util.List;

/**
 * The phone's signal as a call room sees it: network kind, radio generations, bars (0 to 4, -1
 * unknown), Wi-Fi present, and the strongest LTE/NR reading in dBm or null.
 */
public final class SignalInfo {
    public final String kind;
    public final List tags;
    public final int bars;
    public final boolean wifi;
    public final Integer dbm;

    public SignalInfo(String kind, List tags, int bars, boolean wifi, Integer dbm) {
        this.kind = kind;
        this.tags = tags;
        this.bars = bars;
        this.wifi = wifi;
        this.dbm = dbm;
    }
}
