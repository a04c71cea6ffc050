/*
 * Checks how DispatchTask and DeferredAction route values to camera and capture receivers by kind
 * number. Each test runs one task directly and then checks the shared results list, which the
 * capture callbacks also fill. Request callbacks go through an executor that only stores runnables
 * in posted. A test can therefore tell what happens at once from what waits for runPosted(). JUnit
 * makes a fresh instance for each test, so both lists start empty.
 */
package app.task

import android.graphics.Bitmap
import android.util.Size
import androidx.fragment.app.I_2
import camera.CameraEvent
import camera.CaptureError
import camera.CaptureSession
import camera.Controller
import camera.Frame
import camera.FrameQueue
import camera.Releasable
import camera.SavedOutput
import camera.SurfaceHandler
import camera.SurfaceSpec
import camera.Trigger
import capture.CaptureCallback
import capture.CaptureCallbacks
import capture.CaptureRequest
import capture.CaptureStage
import capture.OutputTarget
import capture.RequestQueue
import capture.RequestTracker
import capture.Slots

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import owner.CameraOwner
import pipeline.Sink
import plugin.CaptureResultCallback
import updates.StatusUpdate
import java.io.File
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * Holds the runnables handed to a request's callback executor; they run only when runPosted()
     * is called.
     */
    private val posted = ArrayList<Runnable>()
    private val results = ArrayList<Any?>()
    private val resultCallback = object : CaptureResultCallback {
        override fun onSaved(path: String) { results.add(path) }
        override fun onFailure(error: CaptureError?) { results.add(error) }
    }
    private val captureCallback = object : CaptureCallback {
        override fun onCaptured(frame: Frame?) { results.add(frame) }
        override fun onBitmap(bitmap: Bitmap?) { results.add(bitmap) }
    }
    private val file = File("capture.jpg")

    /**
     * Builds callbacks around a new tracker. stageDone decides whether the capture stage's future
     * starts complete or stays pending, and the final-result tests depend on that.
     */
    private fun callbacks(stageDone: Boolean = true): CaptureCallbacks {
        val stage = CaptureStage(if (stageDone) CompletableFuture.completedFuture(null) else CompletableFuture<Any?>())
        return CaptureCallbacks(RequestTracker(CaptureRequest({ posted.add(it) }, OutputTarget(file, resultCallback), captureCallback), stage))
    }

    /**
     * Runs every stored runnable in order and does not clear the list.
     */
    private fun runPosted() = posted.forEach { it.run() }

    @Test
    fun updatesEventsAndRequestsReachTheirReceivers() {
        val update = StatusUpdate()
        val event = CameraEvent()
        val spec = SurfaceSpec(Size(4, 4))
        // Kinds 6 and 8 hand the value to the sink and kind 9 hands the spec to the surface
        // handler, so results receives them in that order.
        DispatchTask(6, update, Sink { results.add(it) }).run()
        DispatchTask(8, event, Sink { results.add(it) }).run()
        DispatchTask(9, SurfaceHandler { results.add(it) }, spec).run()
        val owner = I_2()
        // Kind 17 is expected to pass the owner's camera state to I_2, which the test then reads
        // back as its value.
        DispatchTask(17, CameraOwner("open"), owner).run()
        assertEquals(listOf(update, event, spec), results)
        assertEquals("open", owner.value)
    }

    @Test
    fun releasablesReleasedInOrder() {
        // Kind 7 releases the first releasable and then the second; a null second one is allowed.
        DispatchTask(7, Releasable { results.add(1) }, null).run()
        DispatchTask(7, Releasable { results.add(2) }, Releasable { results.add(3) }).run()
        assertEquals(listOf(1, 2, 3), results)
    }

    @Test
    fun failureReachesOnFailureOnRequestExecutor() {
        val callbacks = callbacks()
        val error = CaptureError("failed")
        // The tracker is finished at once, but onFailure reaches results only when the posted
        // runnable runs.
        DispatchTask(10, callbacks, error).run()
        assertTrue(callbacks.tracker.finished)
        assertTrue(results.isEmpty())
        runPosted()
        assertEquals(listOf(error), results)
    }

    @Test
    fun frameReachesCallbackOrIsClosedWhenAborted() {
        val frame = Frame()
        DispatchTask(11, callbacks(), frame).run()
        runPosted()
        assertEquals(listOf(frame), results)
        val aborted = callbacks().apply { tracker.aborted = true }
        // With the tracker aborted, the frame is closed instead of delivered, and posted still
        // holds only the one runnable from the first call.
        DispatchTask(11, aborted, frame).run()
        assertTrue(frame.closed)
        assertEquals(1, posted.size)
    }

    @Test
    fun savedCaptureReportsAbsolutePath() {
        // A saved output is reported as the absolute path of the output file, not as the relative
        // name it was built with.
        DispatchTask(12, callbacks(), SavedOutput()).run()
        runPosted()
        assertEquals(listOf(file.absolutePath), results)
    }

    @Test
    fun bitmapReachesCallbackWithTrackerOpen() {
        val callbacks = callbacks(stageDone = false)
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // Unlike a final result, a bitmap is accepted while the capture stage is still pending,
        // and it leaves the tracker open.
        DispatchTask(13, callbacks, bitmap).run()
        runPosted()
        assertEquals(listOf(bitmap), results)
        assertFalse(callbacks.tracker.finished)
    }

    @Test
    fun finalResultBeforeCaptureStageFails() {
        val callbacks = callbacks(stageDone = false)
        // A final result needs the capture stage to be over; while the stage is pending, the task
        // throws.
        assertThrows(IllegalStateException::class.java) { DispatchTask(12, callbacks, SavedOutput()).run() }
        assertFalse(callbacks.tracker.finished)
    }

    @Test
    fun trackerDroppedFromQueue() {
        val queue = RequestQueue()
        val tracker = callbacks().tracker
        queue.pending.add(tracker)
        // Kind 14 removes the given tracker from the queue's pending list.
        DispatchTask(14, queue, tracker).run()
        assertTrue(queue.pending.isEmpty())
    }

    @Test
    fun heldFrameDeliveredOnce() {
        val queue = FrameQueue { results.add(it) }
        val frame = Frame()
        queue.pendingFrame = frame
        // The stored task is expected to hand over the frame and clear pendingTask, and a separate
        // action run afterwards must not deliver the frame again.
        queue.pendingTask = DeferredAction(queue, 2)
        queue.pendingTask!!.run()
        DeferredAction(queue, 2).run()
        assertEquals(listOf(frame), results)
        assertEquals(null, queue.pendingTask)
    }

    @Test
    fun controllerRefreshedAndTriggerFired() {
        // Kind 3 refreshes a controller and kind 16 fires a trigger.
        DeferredAction(Controller { results.add("refresh") }, 3).run()
        DeferredAction(Trigger { results.add("fire") }, 16).run()
        assertEquals(listOf("refresh", "fire"), results)
    }

    @Test
    fun cancelRequestMarkedUnlessAborted() {
        val callbacks = callbacks()
        // Kind 4 takes the callbacks from the session's second slot and marks a cancel request on
        // their tracker, except when the tracker is aborted.
        DeferredAction(CaptureSession(Slots(null, callbacks, null, null)), 4).run()
        assertTrue(callbacks.tracker.cancelRequested)
        val aborted = callbacks().apply { tracker.aborted = true }
        DeferredAction(CaptureSession(Slots(null, aborted, null, null)), 4).run()
        assertFalse(aborted.tracker.cancelRequested)
    }
}
