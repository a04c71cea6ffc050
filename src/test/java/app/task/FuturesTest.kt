/*
 * Checks how DispatchTask and DeferredAction complete providers, futures and completers, by kind
 * number. Each test runs a task directly on the test thread. It then checks what the task left
 * behind: provider delegates, future states, completer futures, log entries or thread settings.
 * completer() makes a CallbackToFutureAdapter future together with its completer, so a test can
 * hand the completer to a task and then inspect the future.
 */
package app.task

import actions.Action
import android.os.Process
import android.os.StrictMode
import androidx.concurrent.futures.CallbackToFutureAdapter
import boxes.ValueBox
import completion.CompleterFuture
import completion.FutureCompleter
import components.ComponentEntry
import components.ComponentSource
import events.PendingEvent
import executors.PriorityThreadFactory
import executors.TaskFuture
import futures.BaseFuture
import futures.CallableFuture
import futures.CancelledState
import futures.FailedState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pipeline.ImmediateFuture
import pipeline.ResultCallback
import processing.GlRenderer
import providers.ValueProvider
import java.lang.ref.Reference
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class FuturesTest {
    private fun completer(): Pair<FutureCompleter, CompleterFuture> {
        var completer: FutureCompleter? = null
        // getFuture runs the lambda before it returns, so completer is already set when it is
        // read; the returned string only labels the future.
        val future = CallbackToFutureAdapter.getFuture<Any> { completer = it; "test" }
        return Pair(completer!!, future)
    }

    @Test
    fun deferredProviderIsProvidedOnce() {
        var handled: ValueProvider? = null
        val provider = DeferredProvider { handled = it }
        val delegate = ValueProvider { "value" }
        // Kind 0 installs the delegate, passes it to the handler and clears the handler; a second
        // delegate is refused with IllegalStateException.
        DispatchTask(0, provider, delegate).run()
        assertEquals("value", provider.get())
        assertNull(provider.handler)
        assertSame(delegate, handled)
        assertThrows(IllegalStateException::class.java) { DispatchTask(0, provider, ValueProvider { "other" }).run() }
    }

    @Test
    fun lazyCollectionQueuesUntilResolved() {
        val pending = LazyCollection(null)
        val provider = ValueProvider { "value" }
        // While values is null, kind 1 queues the provider unresolved; once a list is present, it
        // adds the provider's value to the list instead.
        DispatchTask(1, pending, provider).run()
        assertEquals(listOf(provider), pending.pendingProviders)
        val resolved = LazyCollection(mutableListOf())
        DispatchTask(1, resolved, provider).run()
        assertEquals(listOf("value"), resolved.values)
    }

    @Test
    fun priorityThreadRunsAtItsPriorityAndPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        var seen: Pair<Int, StrictMode.ThreadPolicy>? = null
        // The thread body records its own priority and policy from inside the new thread; the test
        // compares the policy by its text, not by identity.
        val thread = PriorityThreadFactory(10, policy).newThread { seen = Pair(Process.getThreadPriority(Process.myTid()), StrictMode.getThreadPolicy()) }
        thread.start()
        thread.join()
        assertEquals(10, seen!!.first)
        assertEquals(policy.toString(), seen!!.second.toString())
    }

    @Test
    fun callableResolvesOrFailsTaskFuture() {
        val future = TaskFuture()
        // Kind 3 runs the callable and completes the boxed TaskFuture with its value. If the
        // callable throws, the future fails, so get() throws ExecutionException carrying the
        // thrown error as its cause.
        DispatchTask(3, Callable { "value" }, ValueBox(future)).run()
        assertEquals("value", future.get())
        val failed = TaskFuture()
        DispatchTask(3, Callable { throw IllegalArgumentException() }, ValueBox(failed)).run()
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IllegalArgumentException)
    }

    @Test
    fun callableFutureHoldsValueNullOrFailureAndTellsListener() {
        val told = ArrayList<CallableFuture?>()
        val future = CallableFuture().apply { listener = plugin.FutureListener { told.add(it) } }
        // Kind 5 stores the callable's outcome as the state: the value itself, NULL_VALUE for
        // null, or a FailedState holding the thrown error. Only the first future has a listener to
        // be told.
        DispatchTask(5, future, Callable { "value" }).run()
        assertEquals("value", future.state)
        assertEquals(listOf(future), told)
        val empty = CallableFuture()
        DispatchTask(5, empty, Callable { null }).run()
        assertSame(BaseFuture.NULL_VALUE, empty.state)
        val error = AssertionError()
        val failed = CallableFuture()
        DispatchTask(5, failed, Callable { throw error }).run()
        assertSame(error, (failed.state as FailedState).cause)
        // A state already set to CancelledState is kept, so the callable's value does not
        // overwrite it.
        val cancelled = CallableFuture().apply { state = CancelledState() }
        DispatchTask(5, cancelled, Callable { "value" }).run()
        assertTrue(cancelled.state is CancelledState)
    }

    @Test
    fun immediateFutureGoesToCallback() {
        val results = ArrayList<Any?>()
        val callback = object : ResultCallback {
            override fun onSuccess(value: Any?) { results.add(value) }
            override fun onError(e: Throwable) { results.add(e.cause) }
        }
        val cause = IllegalStateException()
        // Kind 18 reads the future's held value. A value reaches onSuccess, while a failure
        // reaches onError wrapped in another exception, which is why the callback records e.cause.
        DispatchTask(18, ImmediateFuture("value"), callback).run()
        DispatchTask(18, ImmediateFuture(null, cause), callback).run()
        assertEquals(listOf("value", cause), results)
    }

    @Test
    fun completersAndFuturesCompleteAndCancel() {
        val (completer, future) = completer()
        val (otherCompleter, other) = completer()
        // Kind 24 completes the first completer's future with null and cancels the other future.
        DispatchTask(24, completer, other).run()
        assertNull(future.get())
        assertTrue(other.isCancelled)
        val (eventCompleter, eventFuture) = completer()
        val event = PendingEvent(eventCompleter)
        // The first run completes the event's future and clears its completer; the second run
        // finds no completer and must not throw.
        DeferredAction(event, 1).run()
        DeferredAction(event, 1).run()
        assertTrue(eventFuture.isDone)
        assertNull(event.completer)
        val (cancelledCompleter, cancelled) = completer()
        // Kind 7 cancels the future it is given.
        DeferredAction(cancelled, 7).run()
        assertTrue(cancelled.isCancelled)
        // A completer that is collected fails its future, so both are kept until the checks are done.
        Reference.reachabilityFence(otherCompleter)
        Reference.reachabilityFence(cancelledCompleter)
        val (readyCompleter, ready) = completer()
        // Kind 28 completes the future behind the renderer's readyCompleter.
        DeferredAction(GlRenderer(Thread.currentThread(), 1).apply { this.readyCompleter = readyCompleter }, 28).run()
        assertTrue(ready.isDone)
    }

    @Test
    fun cacheFailureIsReportedAndCancelledSkipped() {
        val cancelled = CompletableFuture<Any?>().apply { cancel(true) }
        // A cancelled future is skipped without logging. A failed one is logged through
        // ErrorReporter with the ExecutionException that get() raises.
        DeferredAction(cancelled, 8).run()
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").isEmpty())
        DeferredAction(CompletableFuture<Any?>().apply { completeExceptionally(IllegalStateException()) }, 8).run()
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").single().throwable is ExecutionException)
    }

    @Test
    fun actionAndRunnableRun() {
        var invoked = false
        // The one-argument form invokes the action; kind 10 runs the runnable at the audio thread
        // priority.
        DeferredAction(Action { invoked = true }).run()
        assertTrue(invoked)
        var priority = 0
        DeferredAction(Runnable { priority = Process.getThreadPriority(Process.myTid()) }, 10).run()
        assertEquals(Process.THREAD_PRIORITY_AUDIO, priority)
    }

    @Test
    fun componentResolvedEagerly() {
        var resolved = false
        // The three-argument form calls the provider at once; with kind 29, a provider that
        // answers a String leads to ClassCastException.
        DeferredAction(ComponentEntry(ComponentSource { resolved = true; null }), null, null).run()
        assertTrue(resolved)
        assertThrows(ClassCastException::class.java) { DeferredAction(ComponentEntry(ComponentSource { "value" }), 29).run() }
    }
}
