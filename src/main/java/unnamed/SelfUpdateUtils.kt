/*
 * Collects static helpers that the app calls from many places. They cover coroutine plumbing
 * (resuming a suspended call, running a block under a timeout or a new context, completion
 * handlers, launching tasks), reading numeric system properties, index and range checks, and
 * device facts such as network, cell signal, power state and screen size. They also install an
 * update package of the app itself through PackageInstaller and keep a shared-preferences list of
 * asked install sessions. The coroutine helpers share one pattern: run the block, pass
 * COROUTINE_SUSPENDED straight back, or else settle the result through makeCompletingOnce and
 * unwrap StateBox or ExceptionalResult. installPackage writes installStatus on every exit except a
 * started install.
 */
package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.PowerManager
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.WindowManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CancellationException

/**
 * An abstract base class whose companion holds the shared helpers; subclasses supply build and
 * append, which the companion itself never calls.
 */
abstract class SelfUpdateUtils {
    companion object {
        // итог последней попытки самоустановки
        @JvmField
        @Volatile
        var installStatus: String = ""

        @JvmField
        val RESUME_TOKEN: FoldEnum = FoldEnum(3, "RESUME_TOKEN")
        @JvmField
        val EMPTY_INTS: IntArray = intArrayOf()
        @JvmField
        val NO_ARGS: Array<Any> = arrayOf()
        @JvmField
        val CONDITION_FALSE: FoldEnum = FoldEnum(3, "CONDITION_FALSE")
        @JvmField
        val NULL_VALUE: FoldEnum = FoldEnum(3, "NULL")
        @JvmField
        val SUSPEND: OverflowPolicy = OverflowPolicy.SUSPEND
        @JvmField
        val DROP_OLDEST: OverflowPolicy = OverflowPolicy.DROP_OLDEST
        @JvmField
        val DROP_LATEST: OverflowPolicy = OverflowPolicy.DROP_LATEST
        @JvmField
        val LIST_VIEW_CLASS: ClassNameModifier = ClassNameModifier("android.widget.ListView")
        @JvmField
        val RADIO_GROUP_CLASS: ClassNameModifier = ClassNameModifier("android.widget.RadioGroup")
        @JvmField
        val MENU_ITEM_CLASS: ClassNameModifier = ClassNameModifier("android.view.MenuItem")
        @JvmField
        val SHARED_KEYS: VpnSessionGuard = VpnSessionGuard(15)

        /**
         * Resumes continuation with the outcome held in the SuspendedCall. The raw state is read
         * through RESULT_UPDATER; a failure becomes a ResultFailure, anything else goes through
         * valueOf. With direct set, continuation must be a DispatchedContinuation, or the cast
         * throws. Its inner continuation is then resumed with the thread-context state from
         * wrapResumeValue installed, and that state is restored afterwards whether resumeWith
         * returns or throws.
         */
        @JvmStatic
        fun resume(cancellable: SuspendedCall, continuation: CoroutineContinuation, direct: Boolean) {
            val state: Any? = SuspendedCall.RESULT_UPDATER.get(cancellable)
            val ex = cancellable.failureOf(state)
            val result: Any? = if (ex != null) ResultFailure(ex) else cancellable.valueOf(state)

            if (direct) {
                val dispatched = continuation as DispatchedContinuation
                val cont2 = dispatched.continuation
                val value2 = dispatched.value
                val valueContext2 = cont2.context
                val updated2 = SharedUtils.wrapResumeValue(valueContext2, value2)
                // resumeEnclosing runs only when wrapResumeValue returned real thread elements; if
                // rescued2 stays null, the restore below runs unconditionally.
                val rescued2: ResumableNode? = if (updated2 !== SharedUtils.NO_THREAD_ELEMENTS) SharedUtils.resumeEnclosing(cont2, valueContext2, updated2) else null
                try {
                    cont2.resumeWith(result)
                } catch (t: Throwable) {
                    // The state is restored before the rethrow so the thread does not keep the
                    // continuation's context elements after a failed resume.
                    if (rescued2 == null || rescued2.isReusable()) SharedUtils.resumeWithState(valueContext2, updated2)
                    throw t
                }
                if (rescued2 == null || rescued2.isReusable()) SharedUtils.resumeWithState(valueContext2, updated2)
            } else {
                continuation.resumeWith(result)
            }
        }

        // отрезает кадры стека до последнего кадра указанного класса включительно
        @JvmStatic
        fun dropStackFramesThrough(exception: RuntimeException, className: String) {
            val stackTrace = exception.stackTrace
            val length = stackTrace.size
            var last = -1
            for (index in 0 until length) {
                if (className == stackTrace[index].className) {
                    last = index
                }
            }
            last++
            exception.stackTrace = stackTrace.copyOfRange(last, length)
        }

        /**
         * Runs block as the body of a TimeoutTask. It first asks the context's dispatcher to fire
         * the task after timeMillis, then registers a DisposeOnCompletion so that timer handle is
         * disposed once the task completes. If the block suspends, COROUTINE_SUSPENDED is returned
         * and the result arrives later. Otherwise a timeout raised by this same task is not
         * thrown: the block's own exception is rethrown if it failed, or else its plain value is
         * returned. Any other failure is rethrown.
         */
        @JvmStatic
        fun runTimeoutTask(task: TimeoutTask, block: SuspendTwoArgFunction): Any? {
            val context = task.continuation.context
            val handle = SharedUtils.getDispatcherOrDefault(context).invokeOnTimeout(task.timeMillis, task, task.context)
            // Mask 3 makes invokeOnCompletion use onCancelling = false and invokeImmediately =
            // true, so the handler fires even if the task has already finished.
            invokeOnCompletion(task, false, DisposeOnCompletion(0, handle), 3)
            var result: Any? = try {
                // A block that is not a BaseSuspendFunction goes through invokeWrapped; otherwise
                // its arity is checked to be 2 before it is called directly with the task as both
                // receiver and continuation.
                if (block !is BaseSuspendFunction) {
                    MathUtils.invokeWrapped(block, task, task)
                } else {
                    MathUtils.checkArity(2, block)
                    block.invoke(task, task)
                }
            } catch (e: Throwable) {
                // A thrown exception becomes an ExceptionalResult so that it goes through
                // makeCompletingOnce like a normal result rather than escaping before the task is
                // completed.
                ExceptionalResult(e, false)
            }
            var outcome: Any? = SuspendState.COROUTINE_SUSPENDED
            if (result !== outcome) {
                val state = task.makeCompletingOnce(result)
                // COMPLETING_WAITING_CHILDREN means children are still running, so the caller gets
                // COROUTINE_SUSPENDED and the final value comes later.
                if (state !== SharedUtils.COMPLETING_WAITING_CHILDREN) {
                    if (state is ExceptionalResult) {
                        val cause = state.cause
                        if (cause !is TaskTimeoutException || cause.coroutine !== task) {
                            throw cause
                        }
                        if (result is ExceptionalResult) {
                            throw result.cause
                        }
                    } else {
                        val box = state as? StateBox
                        result = if (box != null) (box.state ?: state) else state
                    }
                    outcome = result
                }
            }
            return outcome
        }

        /**
         * Runs block as the body of task and settles the task with the result. Unlike
         * runTimeoutTask, it rethrows any ExceptionalResult state. A StateBox with a non-null
         * inner state yields that inner value. Any other state, including a StateBox whose inner
         * state is null, is returned as it is.
         */
        @JvmStatic
        fun runScopedTask(task: ScopedTask, receiver: ScopedTask, block: SuspendTwoArgFunction): Any? {
            val result: Any? = try {
                MathUtils.checkArity(2, block)
                block.invoke(receiver, task)
            } catch (e: Throwable) {
                ExceptionalResult(e, false)
            }
            var outcome: Any? = SuspendState.COROUTINE_SUSPENDED
            if (result !== outcome) {
                val state = task.makeCompletingOnce(result)
                if (state !== SharedUtils.COMPLETING_WAITING_CHILDREN) {
                    if (state is ExceptionalResult) {
                        throw state.cause
                    }
                    val box = state as? StateBox
                    if (box != null) {
                        val inner = box.state
                        if (inner != null) {
                            return inner
                        }
                    }
                    outcome = state
                }
            }
            return outcome
        }

        /**
         * Reads a long system property. A missing property or a SecurityException yields
         * defaultValue, which is never range-checked. Text that is not a long throws
         * IllegalStateException, for example "abc". So does a number outside minValue..maxValue:
         * "0" with range 1..10 throws, while "5" returns 5.
         */
        @JvmStatic
        fun getLongProperty(name: String, defaultValue: Long, minValue: Long, maxValue: Long): Long {
            val v: String = try {
                System.getProperty(name)
            } catch (e: SecurityException) {
                null
            } ?: return defaultValue

            val n = v.toLongOrNull()
                ?: throw IllegalStateException("System property '" + name + "' has unrecognized value '" + v + '\'')

            if (minValue > n || n > maxValue) {
                throw IllegalStateException("System property '" + name + "' should be in range " + minValue + ".." + maxValue + ", but is '" + n + '\'')
            } else {
                return n
            }
        }

        /**
         * Reads the property as an Int with a lower bound of 1. Bit 8 of mask raises the upper
         * bound from 2097150 to Int.MAX_VALUE. For example, mask 8 with a value of 3000000 is
         * accepted, but mask 0 with the same value throws. Both bounds fit in an Int, so the final
         * toInt never truncates a value that passed the check.
         */
        @JvmStatic
        fun getIntProperty(defaultValue: Int, mask: Int, name: String): Int {
            return getLongProperty(name, defaultValue.toLong(), 1L, if ((mask and 8) != 0) {
                Int.MAX_VALUE
            } else {
                2097150
            }.toLong()).toInt()
        }

        /**
         * Runs block in the caller's context merged with context, and takes one of three paths. If
         * the merge changes nothing, the block runs in place as a ScopedTask. If the element under
         * kindOne is equal in both contexts, it runs in place as a ResumableNode with the new
         * thread-context elements installed. Otherwise it is started as a DispatchedTask, and a
         * decision flag settles whether this call returns the result or suspends. An inactive job
         * in the merged context throws its CancellationException before the block runs.
         */
        @JvmStatic
        fun withTaskContext(context: ContextProvider, block: SuspendTwoArgFunction, continuation: CoroutineContinuation): Any? {
            val oldContext = continuation.context
            // The fold result picks between a plain plus and combineContexts.
            val newContext: ContextProvider = if (!(context.fold(false, FunctionOp.OP_TRUE) as Boolean)) {
                oldContext.plus(context)
            } else {
                SharedUtils.combineContexts(oldContext, context, false)
            }
            val job = newContext.get(VpnSessionGuard.KEY) as CancellableJob?
            if (job != null && !job.isActive()) {
                throw (job as AbstractJob).toCancellationException()
            }
            val result: Any?
            if (newContext === oldContext) {
                val task = ScopedTask(newContext, continuation)
                result = runScopedTask(task, task, block)
            } else {
                val key = VpnSessionGuard.kindOne
                val sameInterceptor = areEqual(newContext.get(key), oldContext.get(key))
                if (!sameInterceptor) {
                    val dispatched = DispatchedTask(newContext, continuation)
                    MathUtils.startCancellable(block, dispatched, dispatched)
                    // Races the started block: a compare-and-set from 0 to 1 marks the call as
                    // suspended. If the block finished first, the flag is already 2, and its state
                    // is unwrapped here and thrown or returned directly.
                    val decision = DispatchedTask.DECISION_UPDATER
                    // 0 — ещё не решено, 1 — приостановлено, 2 — уже возобновлено
                    do {
                        val current = decision.get(dispatched)
                        if (current != 0) {
                            if (current == 2) {
                                var state = dispatched.currentState()
                                val inner = (state as? StateBox)?.state
                                if (inner != null) {
                                    state = inner
                                }
                                if (state is ExceptionalResult) {
                                    throw state.cause
                                }
                                return state
                            }
                            ThrowHelper.throwIllegalState("Already suspended")
                            return null
                        }
                    } while (!decision.compareAndSet(dispatched, 0, 1))
                    return SuspendState.COROUTINE_SUSPENDED
                }
                val task = ResumableNode(newContext, continuation)
                val taskContext = task.context
                // The previous thread-context state is saved before the block runs and restored in
                // finally, so the thread is reset even when the block throws.
                val saved = SharedUtils.wrapResumeValue(taskContext, null)
                try {
                    result = runScopedTask(task, task, block)
                } finally {
                    SharedUtils.resumeWithState(taskContext, saved)
                }
            }
            return result
        }

        /**
         * A suspending function written as an explicit state machine. It returns the block's
         * result, or null when this call's own timeout fired. Label 0 is the first entry: a
         * non-positive timeMillis returns null without running the block; otherwise the TimeoutRef
         * is stored in the frame before the task starts. Label 1 is the resumption after the block
         * suspended.
         */
        @JvmStatic
        fun runWithTimeoutOrNull(timeMillis: Long, block: SuspendTwoArgFunction?, continuation: ContinuationBase): Any? {
            // кадр продолжения: метка 0 — первый вход, 1 — возобновление
            val frame: TimeoutContinuation
            // A set sign bit in label marks a frame being resumed. The bit is cleared and the
            // frame reused; for example, Int.MIN_VALUE + 1 becomes label 1. Any other continuation
            // gets a fresh frame wrapping it.
            if (continuation is TimeoutContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
                continuation.label -= Int.MIN_VALUE
                frame = continuation
            } else {
                frame = TimeoutContinuation(continuation)
            }
            val pending = frame.result
            val ref: TimeoutRef
            val timeout: TaskTimeoutException
            when (frame.label) {
                0 -> {
                    MathUtils.throwOnFailure(pending)
                    if (timeMillis <= 0L) {
                        return null
                    }
                    ref = TimeoutRef()
                    try {
                        frame.ref = ref
                        // Label 1 is set before the block runs so that a later resume of this
                        // frame enters the resumption branch.
                        frame.label = 1
                        val task = TimeoutTask(timeMillis, frame)
                        ref.coroutine = task
                        return runTimeoutTask(task, block!!)
                    } catch (e: TaskTimeoutException) {
                        timeout = e
                    }
                }
                1 -> {
                    ref = frame.ref
                    try {
                        MathUtils.throwOnFailure(pending)
                        return pending
                    } catch (e: TaskTimeoutException) {
                        timeout = e
                    }
                }
                else -> {
                    ThrowHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }
            // Only a timeout raised by the task recorded in ref turns into null; a timeout from
            // some other nested timeout is rethrown to its owner.
            if (timeout.coroutine !== ref.coroutine) {
                throw timeout
            }
            return null
        }

        /**
         * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise
         * first's equals decides.
         */
        @JvmStatic
        fun areEqual(first: Any?, second: Any?): Boolean {
            if (first == null) {
                return second == null
            }
            return first.equals(second)
        }

        /**
         * Parses the stored comma-separated session ids. Pieces are trimmed, and blank or
         * non-numeric pieces are skipped, so " 12,x, 7" gives [12, 7]. A missing key gives an
         * empty list. Duplicates and order are kept.
         */
        @JvmStatic
        fun readAskedSessions(preferences: SharedPreferences): ArrayList<Int> {
            val stored = preferences.getString("asked_sessions", "")
            val parts = (stored ?: "").split(',')
            val list = ArrayList<Int>()
            for (part in parts) {
                val id = part.trim().toIntOrNull()
                if (id != null) {
                    list.add(id)
                }
            }
            return list
        }

        /**
         * Suspends until producer completes, then runs onClose. It must be called from a context
         * whose KEY element is producer itself, or it fails with an illegal-state error. Every
         * path that leaves this function, except the early return while suspended, invokes onClose
         * once: on a setup exception, on a failed resume, or at the end after a normal resume.
         */
        @JvmStatic
        fun awaitProducerClose(producer: CompletableState?, onClose: JobState?, continuation: ContinuationBase): Any? {
            // кадр продолжения: метка 0 — первый вход, 1 — возобновление
            val frame: SuspendRestartState
            if (continuation is SuspendRestartState && (continuation.label and Int.MIN_VALUE) != 0) {
                continuation.label -= Int.MIN_VALUE
                frame = continuation
            } else {
                frame = SuspendRestartState(continuation)
            }
            val pending = frame.result
            var block = onClose
            when (frame.label) {
                0 -> {
                    MathUtils.throwOnFailure(pending)
                    val context = frame.context
                    if (context.get(VpnSessionGuard.KEY) !== producer) {
                        ThrowHelper.throwIllegalState("awaitClose() can only be invoked from the producer context")
                        return null
                    }
                    val result: Any? = try {
                        // onClose is kept in the frame because on resumption only the frame
                        // survives, and the label 1 branch reads it back from there.
                        frame.job = block
                        frame.label = 1
                        val cancellable = SuspendedCall(MathUtils.intercepted(frame), 1)
                        // Cancellability is initialised before the handler is registered, so that
                        // completion of the producer can resume this call.
                        cancellable.initCancellability()
                        producer!!.registerHandler(CallbackAdapter(0, cancellable))
                        cancellable.result
                    } catch (e: Throwable) {
                        block!!.invoke()
                        throw e
                    }
                    if (result === SuspendState.COROUTINE_SUSPENDED) {
                        return result
                    }
                }
                1 -> {
                    block = frame.job
                    try {
                        MathUtils.throwOnFailure(pending)
                    } catch (e: Throwable) {
                        block!!.invoke()
                        throw e
                    }
                }
                else -> {
                    ThrowHelper.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }
            block!!.invoke()
            return Unit
        }

        /**
         * Searches the first size elements, which must be sorted ascending. It returns the index
         * of a match, with any matching index allowed when there are duplicates, or the inverse of
         * the insertion point. For [1, 3, 5] and value 4: mid 1 (3 < 4) sets low to 2, then mid 2
         * (5 > 4) sets high to 1, and the result is 2.inv() = -3.
         */
        @JvmStatic
        fun binarySearch(array: IntArray, size: Int, value: Int): Int {
            var high = size - 1
            var low = 0
            while (low <= high) {
                // The unsigned shift halves the sum correctly even if low + high overflows Int.
                val mid = (low + high) ushr 1
                val midValue = array[mid]
                if (midValue < value) {
                    low = mid + 1
                    continue
                }
                if (midValue <= value) {
                    return mid
                }
                high = mid - 1
            }
            return low.inv()
        }

        /**
         * Sends the window size and density of the Activity behind ctx to screen's flutterJNI.
         * From API 30 the bounds come from the maximum window metrics; below that they come from
         * the display's real size. A 1080 by 2400 display gives width 1080f and height 2400f,
         * together with the resources' density. When no Activity is found, nothing happens.
         */
        @JvmStatic
        fun applyScreenMetrics(ctx: Context, screen: ScreenMetrics) {
            val activity = findActivity(ctx)
            if (activity != null) {
                val sdk = Build.VERSION.SDK_INT
                val bounds: Rect
                if (sdk >= 30) {
                    bounds = activity.getSystemService(WindowManager::class.java)!!.getMaximumWindowMetrics().getBounds()
                } else {
                    val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = wm.getDefaultDisplay()
                    val size = Point()
                    display.getRealSize(size)
                    bounds = Rect(0, 0, size.x, size.y)
                }
                val systemBars = if (sdk >= 30) {
                    if (sdk < 30) {
                        throw Exception("Incompatible SDK version")
                    }
                    WindowInsetsHelper.INSTANCE.currentInsets(activity)
                } else {
                    (if (sdk >= 34) InsetsBuilderApi34() else if (sdk >= 31) InsetsBuilderApi31() else if (sdk >= 30) InsetsBuilderApi30() else if (sdk >= 29) InsetsBuilderApi29() else InsetsBuilderBase()).build()
                }
                val left = bounds.left
                val top = bounds.top
                val right = bounds.right
                val bottom = bounds.bottom
                // Bounds with left greater than right, or top greater than bottom, are reported
                // through throwIllegalArgument instead of being sent on.
                if (left <= right) {
                    if (top <= bottom) {
                        val width = Rect(left, top, right, bottom).width().toFloat()
                        val height = Rect(left, top, right, bottom).height().toFloat()
                        val density = ctx.resources.displayMetrics.density
                        screen.flutterJNI.updateDisplayMetrics(0, width, height, density)
                        return
                    }
                    ThrowHelper.throwIllegalArgument("top must be less than or equal to bottom, top: $top, bottom: $bottom")
                    return
                }
                ThrowHelper.throwIllegalArgument("Left must be less than or equal to right, left: $left, right: $right")
            }
        }

        /**
         * Cancels the job stored under KEY in the context; a context without a job is left
         * unchanged.
         */
        @JvmStatic
        fun cancelContext(context: ContextProvider, cause: CancellationException?) {
            val job = context.get(VpnSessionGuard.KEY) as CancellableJob?
            job?.cancel(cause)
        }

        /**
         * Checks a half-open range [fromIndex, toIndex) against size. For size 4: (2, 5) throws
         * IndexOutOfBoundsException, (3, 1) fails as an illegal argument, and (2, 2), an empty
         * range, passes.
         */
        @JvmStatic
        fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex <= toIndex) {
                return
            }
            ThrowHelper.throwIllegalArgument("fromIndex: $fromIndex > toIndex: $toIndex")
        }

        /**
         * toIndex equal to size is allowed because it is an exclusive end.
         */
        @JvmStatic
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex <= size) {
                return
            }
            ThrowHelper.throwIndexOutOfBounds("toIndex (", toIndex, ") is greater than size (", size, ").")
        }

        /**
         * Collects link facts for a call. Cell data is read only on mobile transport from API 28;
         * otherwise tags stay empty, bars stays -1 and dbm stays null. On API 28 only the overall
         * level is used, and only levels 1 to 4 are kept. From API 29 the cells reporting a dBm
         * supply generation tags, a level from 0 to 4, and the strongest LTE or NR dBm. Any
         * failure is logged and the defaults are returned.
         */
        @JvmStatic
        fun getSignalInfo(ctx: ContextWrapper, whiteListed: Boolean): LinkFacts {
            val kind = NetworkUtils.transportName(ctx)
            val mobile = kind == "mobile"
            var dbm: Int? = null
            var tags: List<String> = emptyList()
            var bars = -1
            try {
                if (mobile && Build.VERSION.SDK_INT >= 28) {
                    val signal = getTelephonyManager(ctx)?.getSignalStrength()
                    if (signal != null) {
                        if (Build.VERSION.SDK_INT < 29) {
                            bars = ((signal.level).takeIf { 1 <= it && it < 5 }) ?: bars
                        } else {
                            // Int.MAX_VALUE is the platform's value for an unavailable dBm, so
                            // such cells are dropped before anything is derived from them.
                            val levels = signal.getCellSignalStrengths().filter { it.getDbm() != Int.MAX_VALUE }
                            if (levels.isNotEmpty()) {
                                tags = levels.map(::getCellGeneration).distinct()
                                bars = ((signal.level).takeIf { it in 0..<5 }) ?: bars
                                val lteDbm = levels.filter { it is CellSignalStrengthLte || it is CellSignalStrengthNr }.map({ it.getDbm() })
                                // Only readings from -140 up to -44 count, and maxOrNull picks the
                                // one closest to zero: LTE -95 and NR -105 give -95. With no
                                // reading in range, dbm stays null.
                                dbm = lteDbm.filter { it in -140 until -43 }.maxOrNull()
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.d("ZalneRenVpn", "сигнал для звонка не узнали", t)
            }
            return LinkFacts(kind, tags, whiteListed, bars, dbm)
        }

        /**
         * Maps a cell signal type to a short generation label; any type not listed gets the
         * fallback label.
         */
        @JvmStatic
        fun getCellGeneration(s: CellSignalStrength): String = when (s) {
            is CellSignalStrengthNr -> "5G"
            is CellSignalStrengthLte -> "LTE"
            is CellSignalStrengthWcdma, is CellSignalStrengthTdscdma -> "3G"
            is CellSignalStrengthGsm -> "2G"
            is CellSignalStrengthCdma -> "CDMA"
            else -> "радио"
        }

        /**
         * Builds a one-line, space-separated summary of the network and power state. For mobile
         * transport it adds the SIM slot from API 29 (slot 0 gives "SIM1"), the operator code, and
         * a signal text. The power flags are always checked. Empty parts, such as an invalid
         * operator code or an empty flag list, are filtered out, so a non-mobile device in normal
         * power mode gives an empty string.
         */
        @JvmStatic
        fun describeNetwork(ctx: Context): String {
            val kind = NetworkUtils.transportName(ctx)
            var sim: String? = null
            if (kind == "mobile") try {
                if (Build.VERSION.SDK_INT >= 29) {
                    val slot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId())
                    if (slot >= 0) sim = "SIM${slot + 1}"
                }
            } catch (_: Throwable) {
            }
            val op = if (kind == "mobile") getNetworkOperatorCode(ctx) else null
            var signal: String? = null
            if (kind == "mobile") try {
                if (Build.VERSION.SDK_INT >= 28) {
                    val str = getTelephonyManager(ctx)?.getSignalStrength()
                    if (str != null) {
                        if (Build.VERSION.SDK_INT < 29) signal = "сигнал ${str.level}/4"
                        else {
                            val levels = str.getCellSignalStrengths().filter { it.getDbm() != Int.MAX_VALUE }
                            // The first cell with a dBm reading supplies the dBm figure, and the
                            // labels of all such cells are joined with "+". For example, LTE at
                            // -95 followed by NR at level 3 gives "LTE+5G -95дБм 3/4".
                            val best = levels.firstOrNull()
                            signal = if (best != null) {
                                "${levels.map(::getCellGeneration).distinct().joinToString("+")} ${best.getDbm()}дБм ${str.level}/4"
                            } else "сигнал ${str.getLevel()}/4"
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.d("ZalneRenVpn", "сигнал не узнали", t)
            }
            var power: String? = null
            try {
                val pm = ctx.getSystemService(PowerManager::class.java)
                if (pm != null) {
                    // Each active condition adds one word: power save, device idle, and the app
                    // not being exempt from battery optimisation.
                    power = listOfNotNull(if (pm.isPowerSaveMode()) "экономия" else null, if (pm.isDeviceIdleMode()) "сон" else null, if (!pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) "батарея не исключена" else null).joinToString(" ")
                }
            } catch (_: Throwable) {
            }
            return listOfNotNull(sim, op, signal, power).filter { it.isNotEmpty() }.joinToString(" ")
        }

        /**
         * Returns a TelephonyManager scoped to the default data subscription when one is valid;
         * otherwise it returns the unscoped manager. Any failure is logged and yields null.
         */
        @JvmStatic
        fun getTelephonyManager(ctx: Context): TelephonyManager? = try {
            val tm = ctx.getSystemService(TelephonyManager::class.java)
            val subId = SubscriptionManager.getDefaultDataSubscriptionId()
            if (tm != null && subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) tm.createForSubscriptionId(subId) else tm
        } catch (t: Throwable) {
            Log.d("ZalneRenVpn", "телефония SIM данных не взялась", t)
            null
        }

        @JvmStatic
        fun getNetworkOperatorCode(ctx: Context): String = try {
            val code = getTelephonyManager(ctx)?.getNetworkOperator().orEmpty()
            if (code.length in 5..6 && code.all(Character::isDigit)) code else ""
        } catch (_: Throwable) {
            ""
        }

        /**
         * Compares two characters, optionally ignoring case. The uppercase forms are compared
         * first, and then the lowercase forms of those, to cover characters whose case mappings
         * are not symmetric; 'a' and 'A' match at the uppercase step.
         */
        @JvmStatic
        fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upper1 = Character.toUpperCase(first)
            val upper2 = Character.toUpperCase(second)
            return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2)
        }

        /**
         * Removes sessionId from the asked-sessions list. Ids of 0 or below are ignored. The
         * preference is rewritten only when the id is present, and then every occurrence is
         * dropped. apply saves the change asynchronously.
         */
        @JvmStatic
        fun forgetAskedSession(ctx: Context, sessionId: Int) {
            if (sessionId > 0) {
                val preferences = ctx.getSharedPreferences("zalneren_self_update", Context.MODE_PRIVATE)
                val asked = readAskedSessions(preferences)
                if (asked.contains(sessionId)) {
                    val editor = preferences.edit()
                    val remaining = asked.filter { it != sessionId }
                    editor.putString("asked_sessions", remaining.joinToString(",")).apply()
                }
            }
        }

        /**
         * Unwraps ContextWrapper base contexts recursively until an Activity is found; any other
         * kind of context, or null, ends the search with null.
         */
        @JvmStatic
        fun findActivity(ctx: Context?): Activity? {
            if (ctx == null) {
                return null
            }
            if (ctx is Activity) {
                return ctx
            }
            if (ctx is ContextWrapper) {
                return findActivity(ctx.baseContext)
            }
            return null
        }

        /**
         * Returns a SuspendedCall for continuation, reusing one cached in a DispatchedContinuation
         * when possible. A plain continuation gets a new call in mode 1. For a dispatched one, the
         * loop either marks an empty slot UNDECIDED or claims a cached call by compare-and-set. A
         * claimed call is reset and reused only if it holds no cancel handler; otherwise its claim
         * is released and a new call in mode 2 is made.
         */
        @JvmStatic
        fun getOrCreateCancellable(continuation: CoroutineContinuation): SuspendedCall? {
            if (continuation !is DispatchedContinuation) return SuspendedCall(continuation, 1)
            val cont = continuation as DispatchedContinuation

            var reusable: SuspendedCall? = null
            // забираем переиспользуемое продолжение, помечая слот как занятый
            outer@ while (true) {
                when (val state = DispatchedContinuation.STATE_UPDATER.get(cont)) {
                    null -> {
                        DispatchedContinuation.STATE_UPDATER.set(cont, MathUtils.UNDECIDED)
                        break@outer
                    }

                    is SuspendedCall -> {
                        do {
                            // The compare-and-set is retried while the slot still holds the same
                            // call; if another thread changed it, the outer loop re-reads the new
                            // state.
                            if (DispatchedContinuation.STATE_UPDATER.compareAndSet(cont, state, MathUtils.UNDECIDED)) {
                                reusable = state
                                break@outer
                            }
                        } while (DispatchedContinuation.STATE_UPDATER.get(cont) === state)
                    }
                    // UNDECIDED and Throwable states leave the loop spinning until another thread
                    // moves the slot to null or to a SuspendedCall.
                    MathUtils.UNDECIDED -> {}
                    is Throwable -> {}
                    else -> {
                        ThrowHelper.throwIllegalStateWith(state, "Inconsistent state ")
                        return null
                    }
                }
            }

            val candidate = reusable ?: return SuspendedCall(continuation, 2)
            val curr = SuspendedCall.RESULT_UPDATER.get(candidate)
            if (curr !is CancelHandlerHolder || curr.cancelHandler == null) {
                SuspendedCall.STATE_UPDATER.set(candidate, 536870911)
                SuspendedCall.RESULT_UPDATER.set(candidate, UndecidedMarker.INSTANCE)
                return candidate
            }
            candidate.releaseClaim()
            return SuspendedCall(continuation, 2)
        }

        /**
         * Passes exception to every registered handler, then to the current thread's
         * uncaught-exception handler. A handler that throws is reported right away. Its failure is
         * wrapped in a RuntimeException with the original suppressed, unless it rethrew the same
         * object. Attaching the context diagnostic is best-effort; a failure there does not stop
         * the final report.
         */
        @JvmStatic
        fun handleCoroutineException(context: ContextProvider, exception: Throwable) {
            for (handler in ExceptionHandlerRegistry.handlers) {
                try {
                    handler.handleFailure(exception)
                } catch (failure: Throwable) {
                    val rt = if (exception === failure) exception
                    else RuntimeException("Exception while trying to handle coroutine exception", failure).also { it.addSuppressed(exception) }
                    val thread = Thread.currentThread()
                    thread.uncaughtExceptionHandler.uncaughtException(thread, rt)
                }
            }

            @Suppress("EmptyCatchBlock")
            try {
                exception.addSuppressed(ContextDiagnostic(context))
            } catch (_: Throwable) {
            }
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
        }

        /**
         * Installs the package file at path as an update of this app and returns true once the
         * install session is committed. The result itself arrives later through the broadcast
         * built here. A missing or empty file, a refusal by waitForInstall in silent mode, and any
         * exception all return false and set installStatus. From API 31 the session asks for no
         * user action when silent is set, and for user action otherwise.
         */
        @JvmStatic
        fun installPackage(ctx: Context, path: String, silent: Boolean, stamp: Long, strict: Boolean): Boolean {
            val file = File(path)
            if (!file.exists() || file.length() <= 0L) {
                Log.w("ZalneRenUpdate", "ставить нечего: $path")
                installStatus = "файла выпуска нет"
                return false
            }

            return try {
                val installer = ctx.getPackageManager().packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(ctx.getPackageName())
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= 31) params.setRequireUserAction(if (silent) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED else PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                val sessionId = installer.createSession(params)
                val session = installer.openSession(sessionId)
                // use closes the session after commit, after abandon, and when an exception
                // escapes.
                session.use {
                    // A copy that fails abandons the session, so its staged data does not stay behind.
                    try {
                        // The stream is opened with the file's full length and fsync'd before it
                        // is closed, so the staged bytes are on disk before commit.
                        session.openWrite("zalneren", 0, file.length())
                            .use { out -> file.inputStream().use { it.copyTo(out) }; session.fsync(out) }
                    } catch (t: Throwable) {
                        session.abandon()
                        throw t
                    }

                    // From API 31 the PendingIntent must be mutable so the installer can add its
                    // status extras to the broadcast.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (sdk >= 31) PendingIntent.FLAG_MUTABLE else 0
                    val done = Intent("org.zalneren.vpn.INSTALL_RESULT")
                        .setPackage(ctx.getPackageName())
                        .putExtra("org.zalneren.vpn.INSTALL_PATH", path)
                        .putExtra("org.zalneren.vpn.INSTALL_SILENT", silent && sdk >= 31)
                        .putExtra("org.zalneren.vpn.INSTALL_SESSION", sessionId)
                    // Using sessionId as the request code keeps one PendingIntent per session, so
                    // FLAG_UPDATE_CURRENT does not overwrite the extras of another session.
                    val peek = PendingIntent.getBroadcast(ctx, sessionId, done, flags)

                    // Only a silent install is dropped when waitForInstall returns false; an
                    // install that asks the user is committed anyway.
                    if (!VpnSessionGuard.waitForInstall(stamp, if (silent) "сам, молча" else "сам, с вопросом", strict) && silent) {
                        Log.w("ZalneRenUpdate", "приложение ещё внутри туннеля — молча не ставлю")
                        installStatus = "приложение внутри своего туннеля (звонок)"
                        session.abandon()
                        return false
                    }
                    session.commit(peek.intentSender)
                }
                Log.i("ZalneRenUpdate", "установка запущена (сеанс $sessionId, ${if (silent) "молча" else "с вопросом"})")
                true
            } catch (t: Throwable) {
                Log.w("ZalneRenUpdate", "установить сами не вышли", t)
                installStatus = "сбой ${t.javaClass.simpleName}"
                false
            }
        }

        /**
         * Adds handler to job's completion handlers. Bit 1 of mask forces onCancelling to false,
         * and bit 2 makes the handler run immediately if the job has already completed. For
         * example, mask 3 gives cancelling false and invokeImmediately true.
         */
        @JvmStatic
        fun invokeOnCompletion(job: CancellableJob, onCancelling: Boolean, handler: JobHolderBase, mask: Int): Disposable {
            var cancelling = onCancelling
            var invokeImmediately = false
            if ((mask and 1) != 0) {
                cancelling = false
            }
            if ((mask and 2) != 0) {
                invokeImmediately = true
            }
            if (job is AbstractJob) {
                return job.invokeOnCompletionInternal(cancelling, invokeImmediately, handler)
            }
            return (job as AbstractJob).invokeOnCompletionInternal(cancelling, invokeImmediately, CompletionHandlerWrapper(handler::onError))
        }

        /**
         * Starts block in a new StandaloneTask and returns it without waiting. Bit 1 of mask
         * replaces context with EmptyContext. The result is combined with the scope's context, and
         * primaryDefault is added when no element under kindOne is present and the combination is
         * not already that dispatcher.
         */
        @JvmStatic
        fun launchTask(scope: LaunchScope, context: ContextProvider, block: SuspendTwoArgFunction, mask: Int): StandaloneTask {
            val requested = if ((mask and 1) != 0) EmptyContext.INSTANCE else context
            val combined = SharedUtils.combineContexts(scope.coroutineContext, requested, true)
            val dispatcher = Defaults.primaryDefault
            val finalContext = if (combined !== dispatcher && combined.get(VpnSessionGuard.kindOne) == null) combined.plus(dispatcher) else combined
            val task = StandaloneTask(finalContext, true)
            task.startCoroutine(StartMode.DEFAULT, task, block)
            return task
        }

        /**
         * Builds a lightweight collection that is null, a single element, or an ArrayList. For
         * example, null plus a gives a, a plus b gives a new list [a, b], and [a, b] plus c adds c
         * to the same list and returns it.
         */
        @JvmStatic
        fun addToList(existing: Any?, element: Any?): Any? =
            when (existing) {
                null -> element
                is ArrayList<*> -> (existing as ArrayList<Any?>).also { list -> list.add(element) }
                else -> ArrayList<Any?>(4).also { list -> list.add(existing); list.add(element) }
            }

        /**
         * Reads the whole file into memory. It trusts the measured length first, trims the array
         * if the stream ends early, and appends any bytes found past that length. Files over
         * Int.MAX_VALUE bytes fail with OutOfMemoryError.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readFileBytes(file: File): ByteArray {
            return FileInputStream(file).use { stream ->
                val length = file.length()
                if (length > Int.MAX_VALUE) {
                    throw OutOfMemoryError("File $file is too big ($length bytes) to fit in memory.")
                }
                val size = length.toInt()
                var bytes = ByteArray(size)
                var remaining = size
                var offset = 0
                while (remaining > 0) {
                    val read = stream.read(bytes, offset, remaining)
                    // read returns -1 at end of stream, so a file that shrank after measuring
                    // leaves remaining above zero and the array is cut to the bytes read.
                    if (read < 0) {
                        break
                    }
                    remaining -= read
                    offset += read
                }
                if (remaining > 0) {
                    bytes = bytes.copyOf(offset)
                } else {
                    // файл вырос после замера длины — дочитываем остаток
                    val extra = stream.read()
                    if (extra != -1) {
                        val overflow = ExposedBufferStream(8193)
                        overflow.write(extra)
                        stream.copyTo(overflow)
                        val total = overflow.size() + size
                        // A negative total means size plus the overflow bytes passed
                        // Int.MAX_VALUE.
                        if (total < 0) {
                            throw OutOfMemoryError("File $file is too big to fit in memory.")
                        }
                        val buffer = overflow.buffer()
                        bytes = bytes.copyOf(total)
                        System.arraycopy(buffer, 0, bytes, size, overflow.size())
                    }
                }
                bytes
            }
        }

        /**
         * Converts an internal state to a resumable result: an ExceptionalResult becomes a
         * ResultFailure carrying its cause, and any other state is returned unchanged.
         */
        @JvmStatic
        fun toResult(state: Any?): Any? {
            if (state is ExceptionalResult) {
                return ResultFailure(state.cause)
            }
            return state
        }
    }

    /**
     * Implemented by subclasses; the companion's helpers never call build or append.
     */
    abstract fun build(): Any?

    abstract fun append(key: String, part: ResultTransformer): SelfUpdateUtils
}
