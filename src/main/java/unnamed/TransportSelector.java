package unnamed;

import java.util.List;

/** Picks the network the tunnel rides on among the candidates and names it for the core. */
public final class TransportSelector {
    private TransportSelector() {
    }

    /** The active network, else the first validated one, else the first; null for none. */
    public static NetworkCandidate pickPrimary(List candidates) {
        NetworkCandidate validated = null;
        for (Object item : candidates) {
            NetworkCandidate candidate = (NetworkCandidate) item;
            if (candidate.active) {
                return candidate;
            }
            if (validated == null && candidate.validated) {
                validated = candidate;
            }
        }
        if (validated != null) {
            return validated;
        }
        return candidates.isEmpty() ? null : (NetworkCandidate) candidates.get(0);
    }

    /** The primary network's type; a mobile one also carries its carrier ("mobile:carrier").
     * "" when there is no network. */
    public static String networkKey(List candidates, String carrier) {
        carrier.getClass();
        NetworkCandidate primary = pickPrimary(candidates);
        if (primary == null) {
            return "";
        }
        if (primary.type.equals("mobile") && carrier.length() > 0) {
            return "mobile:" + carrier;
        }
        return primary.type;
    }
}
