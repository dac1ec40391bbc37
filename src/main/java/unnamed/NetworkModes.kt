package unnamed

/** Groups of the tunnel's mode keys (TransportCatalog.LABELS). */
object NetworkModes {
    /** Modes that ride a call room ("Белые списки"). */
    val callModes: Set<String> = setOf("video")
}
