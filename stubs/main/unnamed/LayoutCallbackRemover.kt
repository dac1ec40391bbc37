// Stand-in for an obfuscated androidx.window lambda class `js`: what WindowInfoTrackerImpl's
// layout flow does when its channel closes, unregistering its listener from the tracker's backend.
package unnamed

class js(@JvmField val tracker: fo, @JvmField val listener: ProbeTarget) : () -> Unit {
    override fun invoke() {
        tracker.d.unregister(listener)
    }
}
