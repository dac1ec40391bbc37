// Stand-in for androidx.window's WindowInfoTrackerImpl under its obfuscated name `fo`: the
// tracker whose flow of a window's layout (CoroutineTask kind 1) registers with its backend `d`.
package unnamed

class fo(@JvmField val d: es)
