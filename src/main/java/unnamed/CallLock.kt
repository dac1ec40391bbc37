package unnamed

import kotlinx.coroutines.sync.Mutex

/** The lock of the call boost's rooms: a coroutine mutex, held across suspensions. */
class CallLock : Mutex by Mutex()
