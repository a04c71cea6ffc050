/*
 * Checks how DeferredAction and DispatchTask handle UI and state targets: toasts, observers,
 * observable reads, state machines, focus, render loops, job queues and saved deques. Each test
 * builds a target, runs the action with an integer chosen for it, and asserts the result through
 * the target's own fields, Robolectric shadows or SharedPreferences. The seen list records
 * callback order where a test needs it.
 */
package app.task

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.D_2
import focus.FocusManager
import focus.FocusTask
import jobs.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import pipeline.ObservedResult
import pipeline.ObserverWrapper
import queues.TaskQueue
import rendering.RenderLoop
import ui.StateMachine
import ui.StateWatcher
import widgets.DelayedAction
import java.util.ArrayDeque
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class StateTest {
    /**
     * Holds callback outputs in call order and is empty at the start of each test.
     */
    private val seen = ArrayList<Any?>()

    @Test
    fun toastShown() {
        val toast = Toast.makeText(RuntimeEnvironment.getApplication(), "hi", Toast.LENGTH_SHORT)
        // The pair's second element is null; showing the first is enough for it to become the
        // latest toast.
        DeferredAction(Pair(toast, null), 13).run()
        assertSame(toast, ShadowToast.getLatestToast())
    }

    @Test
    fun observerRemovedAndActiveOneUpdated() {
        val observable = D_2()
        val wrapper = ObserverWrapper { seen.add(it) }
        observable.observers.add(wrapper)
        // D_2.j removes the given observer, so this dispatch is expected to leave observers empty.
        DispatchTask(20, Pair(null, observable), wrapper).run()
        assertTrue(observable.observers.isEmpty())
        // Updates are expected to reach the wrapper only while active is true, so "off" is
        // dropped.
        DispatchTask(22, wrapper, ObservedResult("on")).run()
        wrapper.active.set(false)
        DispatchTask(22, wrapper, ObservedResult("off")).run()
        assertEquals(listOf("on"), seen)
    }

    @Test
    fun observableValueReadIntoCompleter() {
        val observable = D_2()
        // The getFuture block runs inside getFuture, so the completer is resolved before the
        // future is returned. D_2.d() answers value, which is still null here, so the future is
        // expected to fail with the message below.
        val empty = CallbackToFutureAdapter.getFuture<Any> { DispatchTask(21, Pair(null, observable), it).run(); "read" }
        val error = assertThrows(ExecutionException::class.java) { empty.get() }.cause
        assertEquals("Observable has not yet been initialized with a value.", error!!.message)
        observable.value = ObservedResult("value")
        assertEquals("value", CallbackToFutureAdapter.getFuture<Any> { DispatchTask(21, Pair(null, observable), it).run(); "read" }.get())
    }

    @Test
    fun machineStoppedFromStateFourAndResumedFromNine() {
        // Of the two watched machines, only the one in state 4 is expected to stay stopped. Of the
        // two paused ones, only the one in state 9 is expected to start again.
        val stopped = StateMachine(4)
        val other = StateMachine(5)
        DeferredAction(StateWatcher(stopped), 5).run()
        DeferredAction(StateWatcher(other), 5).run()
        assertFalse(stopped.started)
        assertTrue(other.started)
        val paused = StateMachine(9).apply { setRunning(false) }
        val left = StateMachine(8).apply { setRunning(false) }
        DeferredAction(DelayedAction(paused), 6).run()
        DeferredAction(DelayedAction(left), 6).run()
        assertTrue(paused.started)
        assertFalse(left.started)
    }

    @Test
    fun focusRescheduledAndRenderLoopFinished() {
        // busy is set before running; the callback is expected to fire once and the manager to
        // stay busy.
        val manager = FocusManager { seen.add("focus") }.apply { busy = true }
        DeferredAction(FocusTask(manager), 12).run()
        assertEquals(listOf("focus"), seen)
        assertTrue(manager.busy)
        val loop = RenderLoop { seen.add("step") }
        // advance() before the action runs one step. After the action the loop has ended, so the
        // second advance adds nothing.
        loop.advance()
        DeferredAction(loop, 20).run()
        loop.advance()
        assertEquals(listOf("focus", "step"), seen)
        assertTrue(loop.ended)
    }

    @Test
    fun queuedJobsRunInOrderAndAThrowingOneStays() {
        val queue = TaskQueue()
        val failing = Job { throw IllegalStateException() }
        queue.pending.addAll(listOf(Job { seen.add(1) }, Job { seen.add(2) }, failing))
        // Jobs run from the head in order; the two that finished are gone, and the throwing job
        // stays at the head while its exception escapes run().
        assertThrows(IllegalStateException::class.java) { DeferredAction(queue, 23).run() }
        assertEquals(listOf(1, 2), seen)
        assertEquals(listOf(failing), queue.pending)
        queue.pending[0] = Job { seen.add(3) }
        // With a current job set, the next run is expected to leave the single pending job in
        // place.
        queue.current = Any()
        DeferredAction(queue, 23).run()
        assertEquals(1, queue.pending.size)
    }

    @Test
    fun dequeSavedWithSeparators() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        // Each element is written followed by the separator, so ["a","b"] with "," gives "a,b,"
        // with a trailing comma.
        DeferredAction(capture.Slots(ArrayDeque(listOf("a", "b")), prefs, "key", ","), 24).run()
        assertEquals("a,b,", prefs.getString("key", null))
    }
}
