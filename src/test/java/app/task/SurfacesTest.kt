/*
 * Checks surface handling in the camera pipeline: termination logging, pending tasks, output
 * registration and release, input surface creation, and entry release. One GlRenderer and one
 * FrameProcessor are shared by the tests that use them. Output surfaces must be registered before
 * inputs are added, and releasing the last input tears the processor down. Results are read from
 * the processor's maps and counts, the renderer's fields, and ShadowLog.
 */
package app.task

import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import camera.OutputEvent
import camera.SurfaceSpec
import capture.Slots
import functional.ValueConsumer
import inputs.InputSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import pipeline.ManagedSurface
import processing.EntryRegistry
import processing.FrameProcessor
import processing.GlRenderer
import processing.OutputSurface
import processing.PendingTask
import processing.RegistryEntry
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SurfacesTest {
    /**
     * Bound to the test thread, which is where input surfaces must be created; see
     * inputSurfaceNeedsTheGlThread.
     */
    private val renderer = GlRenderer(Thread.currentThread(), 7)
    /**
     * The executor runs each task inline, so the processor's changes are visible as soon as run()
     * returns.
     */
    private val processor = FrameProcessor(renderer, { it.run() }, Handler(Looper.getMainLooper()))

    /**
     * Wraps a new Surface over a SurfaceTexture so that closing the output can be observed.
     */
    private fun output() = OutputSurface(Surface(android.graphics.SurfaceTexture(1)))

    @Test
    fun releasedSurfaceTerminationIsLogged() {
        val surface = ManagedSurface()
        // Read before release: releasing the surface is expected to lower the open count by one,
        // and the log line reports that value.
        val open = ManagedSurface.openCount.get()
        DeferredAction(surface, 17).run()
        DispatchTask(19, surface, "trace").run()
        assertTrue(ShadowLog.getLogsForTag("DeferrableSurface").single().msg.startsWith("Surface terminated[total_surfaces=${ManagedSurface.totalCount.get()}, used_surfaces=${open - 1}]"))
    }

    @Test
    fun failedTerminationIsLoggedAndThrown() {
        val surface = ManagedSurface()
        // A failed termination makes the dispatch throw IllegalArgumentException. Before that, it
        // logs a message ending with the stack trace text passed in.
        surface.terminationFuture.completeExceptionally(IllegalStateException())
        assertThrows(IllegalArgumentException::class.java) { DispatchTask(19, surface, "trace").run() }
        assertTrue(ShadowLog.getLogsForTag("DeferrableSurface").single().msg.endsWith("Stack Trace:\ntrace"))
    }

    @Test
    fun pendingTaskQueued() {
        val task = PendingTask()
        DispatchTask(26, processor, task).run()
        assertEquals(listOf(task), processor.pendingTasks)
    }

    @Test
    fun outputRegisteredThenDroppedAndClosedOnItsEvent() {
        val output = output()
        // Registering adds the surface to the renderer and maps the output to it. Dispatching the
        // output's own listener then removes the mapping and closes the output.
        DispatchTask(27, processor, output).run()
        assertEquals(listOf(output.surface), renderer.outputSurfaces)
        assertSame(output.surface, processor.outputSurfaces[output])
        DispatchTask(29, output, output.listener).run()
        assertTrue(processor.outputSurfaces.isEmpty())
        assertTrue(output.closed)
    }

    @Test
    fun outputEventReachesCurrentConsumer() {
        val events = ArrayList<Any?>()
        val reference = AtomicReference<ValueConsumer>(ValueConsumer { })
        // The reference is read when run() executes, not when the task is built, so the consumer
        // set afterwards gets the event.
        val task = DispatchTask(29, output(), reference)
        reference.set(ValueConsumer { events.add((it as OutputEvent).output) })
        task.run()
        assertEquals(listOf(task.target), events)
    }

    @Test
    fun inputSurfaceMadeAndProcessorReleasedWhenNoInputIsLeft() {
        val output = output()
        DispatchTask(27, processor, output).run()
        val spec = SurfaceSpec(Size(640, 480))
        // An input added after an output raises inputCount to 1, gives the spec a listener and
        // gives the SurfaceTexture a frame-available handler.
        DispatchTask(28, processor, spec).run()
        assertEquals(1, processor.inputCount)
        assertNotNull(spec.listener)
        val texture = shadowOf(spec.surface).surfaceTexture
        assertNotNull(ReflectionHelpers.getField<Any>(texture, "mOnFrameAvailableHandler"))
        // The output stays open while an input remains. Firing the release listener drops the
        // count to 0, invalidates the input surface, closes the output and clears
        // renderer.initialized.
        DeferredAction(processor, 15).run()
        assertFalse(output.closed)
        spec.releaseListener!!.accept(null)
        assertEquals(0, processor.inputCount)
        assertFalse(spec.surface!!.isValid)
        assertTrue(output.closed)
        assertFalse(renderer.initialized.get())
    }

    @Test
    fun inputSurfaceNeedsTheGlThread() {
        val other = FrameProcessor(GlRenderer(Thread(), 7), { it.run() }, Handler(Looper.getMainLooper()))
        // A renderer bound to a different Thread makes input creation throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { DispatchTask(28, other, SurfaceSpec(Size(1, 1))).run() }
    }

    @Test
    fun outputsAndEntriesReleased() {
        val output = output()
        DeferredAction(output, 14).run()
        assertTrue(output.closed)
        val released = ArrayList<String>()
        // Entries are released in list order across both containers, so the order is a, b, c.
        DeferredAction(InputSet(EntryRegistry(listOf(RegistryEntry { released.add("a") }, RegistryEntry { released.add("b") }))), 18).run()
        DeferredAction(Slots(EntryRegistry(listOf(RegistryEntry { released.add("c") })), null, null, null), 21).run()
        assertEquals(listOf("a", "b", "c"), released)
    }
}
