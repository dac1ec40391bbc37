/*
 * Static tables of transport identifiers. LABELS maps eight protocol keys to display names in
 * array order, and PREFERRED_PROTOCOLS names four of those keys.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.collections.MapsKt;

public abstract class TransportCatalog {

    public static final LinkedHashMap LABELS;

    public static final Set PREFERRED_PROTOCOLS;

    static {
        ObjectPair[] objectPairArr = {new ObjectPair("none", "WireGuard"), new ObjectPair("tcp", "TCP"), new ObjectPair("tcp_tls", "HTTPS"), new ObjectPair("quic", "QUIC"), new ObjectPair("amnezia", "AmneziaWG"), new ObjectPair("dns", "DNS"), new ObjectPair("video", "Белые списки"), new ObjectPair("tlsmux", "Мультиканал")};
        // mapCapacity(8) sizes the map for eight entries so filling it needs no resize. The
        // LinkedHashMap keeps the array order when iterated.
        LinkedHashMap linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(8));
        for (int i = 0; i < 8; i++) {
            ObjectPair objectPair = objectPairArr[i];
            linkedHashMap.put(objectPair.first, objectPair.second);
        }
        LABELS = linkedHashMap;
        PREFERRED_PROTOCOLS = CollectionSets.setOf(new String[]{"tcp_tls", "amnezia", "tcp", "quic"});
    }
}
