/*
 * Supplies small pieces of a pipeline: an ImmediateFuture whose ResultHolder already holds a value
 * or a cause, a success-or-error callback, a use-counted surface and an observer wrapper. Reading
 * ResultHolder.value returns the result, or throws ExecutionException wrapping the cause when one
 * is set. Each ManagedSurface increments the shared open and total counters when it is built, and
 * release() runs under the surface's own lock.
 */
package pipeline

import functional.ValueConsumer
import support.Logger
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

typealias Sink = ValueConsumer

// An already completed future: a value, or a failure that reading the value raises.
class ImmediateFuture(value: Any?, cause: Throwable? = null) {
    val holder = ResultHolder(value, cause)
}

class ResultHolder(private val result: Any?, private val cause: Throwable?) {
    val value: Any?
        get() = if (cause == null) result else throw ExecutionException(cause)
}

interface ResultCallback {
    fun onSuccess(value: Any?)

    fun onError(e: Throwable)
}

// A surface in use from its creation; release() ends that use, closes it and completes its termination.
class ManagedSurface {
    val lock = Any()
    var closed = false
    /**
     * The count starts at 1 because the creator holds one use. The first release() takes it from 1
     * to 0, and that completes terminationFuture with null.
     */
    var useCount = 1
    val terminationFuture = CompletableFuture<Any?>()

    init {
        openCount.incrementAndGet()
        totalCount.incrementAndGet()
    }

    fun release() {
        synchronized(lock) {
            closed = true
            if (--useCount == 0) terminationFuture.complete(null)
        }
    }

    fun logCounts(open: Int, total: Int, message: String) {
        Logger.debug("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$open]($this)")
    }

    companion object {
        val openCount = AtomicInteger()
        val totalCount = AtomicInteger()
    }
}

fun interface UpdateObserver {
    fun onUpdate(value: Any?)
}

class ObserverWrapper(val observer: UpdateObserver) {
    /**
     * Starts as true, so a new wrapper counts as active until something clears the flag.
     */
    val active = AtomicBoolean(true)
}

class ObservedResult(val value: Any?)
