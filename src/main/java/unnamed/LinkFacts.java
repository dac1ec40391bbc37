package unnamed;

import java.util.List;

/**
 * What is known of the link under the tunnel: its type ("mobile", "wifi", "ethernet", "" for
 * none), the radio generations seen ("2G", "3G", "LTE", "5G", "CDMA"), whether the network looks
 * like a white list, the signal level 0..4 (-1 unknown) and the RSSI in dBm (null unknown).
 */
public final class LinkFacts {
    public final String networkType;

    public final List<String> technologies;

    public final boolean whiteListed;

    public final int signalLevel;

    public final Integer rssi;

    public LinkFacts(String networkType, List<String> technologies, boolean whiteListed, int signalLevel, Integer rssi) {
        networkType.getClass();
        technologies.getClass();
        this.networkType = networkType;
        this.technologies = technologies;
        this.whiteListed = whiteListed;
        this.signalLevel = signalLevel;
        this.rssi = rssi;
    }
}
