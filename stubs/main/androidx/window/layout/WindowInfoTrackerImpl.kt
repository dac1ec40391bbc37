// Stand-in for androidx.window's WindowInfoTrackerImpl: the tracker whose flow of a window's
// layout (CoroutineTask kind 1) registers with its backend.
package androidx.window.layout

import androidx.window.layout.adapter.WindowBackend

class WindowInfoTrackerImpl(@JvmField val windowBackend: WindowBackend)
