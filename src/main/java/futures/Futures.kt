/*
 * Keeps a future's outcome in one volatile state field, which StateUpdater changes only by
 * compare-and-set. A change therefore succeeds only while the state still equals the expected
 * value. A null result is stored as NULL_VALUE, so null keeps meaning "not complete". finish()
 * does nothing when no listener is set. Otherwise it runs a kind 4 DispatchTask at once for the
 * listener and the future.
 */
package futures

import app.task.DispatchTask
import plugin.FutureListener
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

// A future's state is null until it completes: then a value, NULL_VALUE, FailedState or CancelledState.
abstract class BaseFuture {
    @Volatile
    @JvmField
    var state: Any? = null
    var listener: FutureListener? = null

    companion object {
        val NULL_VALUE = Any()
        val STATE_UPDATER = StateUpdater()

        fun finish(future: CallableFuture) {
            val listener = future.listener ?: return
            DispatchTask(4, listener, future).run()
        }
    }
}

class StateUpdater {
    private val updater = AtomicReferenceFieldUpdater.newUpdater(BaseFuture::class.java, Any::class.java, "state")

    fun compareAndSetValue(future: BaseFuture, expect: Any?, update: Any?) = updater.compareAndSet(future, expect, update)
}

class CallableFuture : BaseFuture()

class CancelledState

class FailedState(val cause: Throwable)
