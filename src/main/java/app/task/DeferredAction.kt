/*
 * Wraps a payload and an integer kind into a Runnable whose run() casts the payload to the type
 * that kind expects and performs one short operation on it. The operations range from completing
 * or cancelling futures and releasing surfaces to draining a job queue, saving a joined preference
 * string and loading the emoji font. Only payload and kind are stored, so each caller must pair a
 * payload with its matching kind, or the cast in run() throws ClassCastException. The secondary
 * constructors fix the kind for three payload types: 29 for a ComponentEntry, 9 for an Action and
 * 0 for a map entry. Kind 22 hands off to loadFont, which reports through the loader's callback
 * rather than throwing out of run().
 */
package app.task

import actions.Action
import boxes.ValueBox
import cache.CacheFuture
import camera.CaptureSession
import camera.Controller
import camera.FrameQueue
import camera.Trigger
import capture.CaptureCallbacks
import capture.Slots
import channel.MethodResult
import completion.CompleterFuture
import completion.FutureCompleter
import components.ComponentEntry
import emoji.FontLoader
import entries.EntryOwner
import errors.ErrorReporter
import events.PendingEvent
import focus.FocusTask
import holders.ObjectPair
import inputs.InputSet
import jobs.Job
import keys.ComponentKey
import metadata.MetadataParser
import pipeline.ManagedSurface
import processing.EntryRegistry
import processing.FrameProcessor
import processing.GlRenderer
import processing.OutputSurface
import processing.RegistryEntry
import push.EmojiMetadata
import push.PendingIntentTask
import push.SyncKey
import queues.TaskQueue
import rendering.RenderLoop
import retry.RetryTask
import scanner.PreviewControl
import steps.StepRunnable
import support.FileMapping
import support.Logger
import tracing.TraceState
import typefaces.TypefaceFactory
import ui.StateMachine
import ui.StateWatcher
import video.VideoEncoder
import widgets.DelayedAction

import android.content.SharedPreferences
import android.os.Process
import android.os.Trace
import android.util.Log
import android.widget.Toast

import com.bumptech.glide.d_2
import com.google.firebase.messaging.FirebaseMessaging
import com.journeyapps.barcodescanner.BarcodeView

import java.util.ArrayDeque

// Runs one of several deferred operations on a single payload, selected by kind.
class DeferredAction(val payload: Any?, val kind: Int) : Runnable {

    /**
     * The name and key arguments are not kept; only the entry becomes the payload, paired with
     * kind 29, which run() handles in its else branch.
     */
    constructor(entry: ComponentEntry?, name: String?, key: ComponentKey?) : this(entry, 29)

    constructor(action: Action?) : this(action, 9)

    /**
     * The owner argument is dropped; kind 0 later reads the entry's key as a SyncKey.
     */
    constructor(entry: Map.Entry<*, *>?, owner: EntryOwner?) : this(entry, 0)

    // Loads the emoji font and reports the outcome to the loader's callback.
    private fun loadFont() {
        val loader = payload as FontLoader
        // Every read of the callback happens under loader.lock; if the callback is already null on
        // entry, nothing is fetched and cleanUp is not called.
        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        try {
            // Any failure from here on, including the RuntimeExceptions thrown below, reaches the
            // outer catch, which reports it to onFailed.
            val fontInfo = loader.fetchFont()
            val resultCode = fontInfo.resultCode
            if (resultCode == 2) {
                synchronized(loader.lock) {}
            }
            // Only result code 0 continues; a code of 1, for example, fails with the message
            // "fetchFonts result is not OK. (1)".
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            // Two trace sections nest here, an outer one for building the typeface and an inner
            // one for creating the metadata; each catch ends its own section before rethrowing, so
            // a failure in the inner block closes both on its way out.
            val emojiMetadata = try {
                TraceState.level
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val typeface = TypefaceFactory.instance.createFromFonts(loader.context, arrayOf(fontInfo), 0)
                val buffer = FileMapping.map(loader.context, fontInfo.uri)
                // Both the mapped font buffer and the typeface are required; either being null
                // counts as a failure.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                val created = try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    EmojiMetadata(typeface, MetadataParser.parse(buffer))
                } catch (e: Throwable) {
                    TraceState.level
                    Trace.endSection()
                    throw e
                }
                Trace.endSection()
                created
            } catch (e: Throwable) {
                TraceState.level
                Trace.endSection()
                throw e
            }
            // Ends the outer section on the success path, matching the end call in the catch
            // above.
            Trace.endSection()
            // The callback is read again here rather than reused from the first check, so delivery
            // goes to whatever callback is set at this moment, and to none if it is now null.
            synchronized(loader.lock) {
                val callback = loader.callback
                if (callback != null) {
                    callback.onLoaded(emojiMetadata)
                }
            }
            // cleanUp follows delivery on both the success path and the failure path below.
            loader.cleanUp()
        } catch (e: Throwable) {
            synchronized(loader.lock) {
                val callback = loader.callback
                if (callback != null) {
                    callback.onFailed(e)
                }
            }
            loader.cleanUp()
        }
    }

    override fun run() {
        // Each branch casts payload to its own type; a payload of the wrong type for the kind
        // throws ClassCastException at the cast.
        when (kind) {
            0 -> {
                // Kind 0 takes the operation from the map entry's key, and the messaging call runs
                // only when shouldRun() returns true.
                val operation = ((payload as Map.Entry<*, *>).key as SyncKey).operation
                if (operation.shouldRun()) {
                    FirebaseMessaging.l
                    (operation.messaging as FirebaseMessaging).k()
                }
            }
            1 -> {
                // Kind 1 completes the event's completer with null and then clears it, so running
                // the same event again does nothing.
                val event = payload as PendingEvent
                val completer = event.completer
                if (completer != null) {
                    completer.set(null)
                    event.completer = null
                }
            }
            2 -> {
                val queue = payload as FrameQueue
                // Kind 2 works under the queue lock: it clears the pending task, then takes any
                // waiting frame; pendingFrame is nulled before deliver, so the same frame is not
                // delivered twice.
                synchronized(queue.lock) {
                    queue.pendingTask = null
                    val frame = queue.pendingFrame
                    if (frame != null) {
                        queue.pendingFrame = null
                        queue.deliver(frame)
                    }
                }
            }
            3 -> { (payload as Controller).refresh() }
            4 -> {
                // Kind 4 leaves everything unchanged when the group's second element is null;
                // otherwise it sets cancelRequested only if the tracker is neither aborted nor
                // already asked to cancel.
                val callbacks = (payload as CaptureSession).group.second as CaptureCallbacks?
                if (callbacks != null) {
                    val tracker = callbacks.tracker
                    d_2.c()
                    if (!tracker.aborted && !tracker.cancelRequested) {
                        tracker.cancelRequested = true
                    }
                }
            }
            5 -> {
                val watcher = payload as StateWatcher
                // Kinds 5 and 6 act only when the machine is in one particular state, 4 and 9
                // respectively; in any other state they return without change.
                if (watcher.machine.state != 4) return
                watcher.machine.setRunning(false)
            }
            6 -> {
                val action = payload as DelayedAction
                if ((action.target as StateMachine).state != 9) return
                (action.target as StateMachine).resume()
            }
            7 -> { (payload as CompleterFuture).cancel(true) }
            8 -> {
                val cacheFuture = payload as CacheFuture
                // Kind 8 skips a cancelled future; otherwise it calls get(), and any exception
                // from that is passed to ErrorReporter instead of leaving run().
                if (cacheFuture.isCancelled) return
                try {
                    cacheFuture.get()
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
            9 -> { (payload as Action).invoke() }
            10 -> {
                // Kind 10 raises the calling thread to audio priority before running the payload;
                // the new priority stays on that thread after the runnable returns.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                (payload as Runnable?)!!.run()
            }
            11 -> { PreviewControl.restart((payload as ValueBox).value as BarcodeView?) }
            12 -> {
                val manager = (payload as FocusTask).manager
                // Kind 12 clears busy before schedule() runs, so the manager is idle again when it
                // schedules.
                manager.busy = false
                manager.schedule()
            }
            13 -> {
                val pair = payload as ObjectPair
                val toast = pair.first as Toast?
                if (toast != null) {
                    toast.show()
                }
            }
            14 -> { (payload as OutputSurface).close() }
            15 -> {
                val processor = payload as FrameProcessor
                // Kind 15 records the release request first, then leaves it to releaseIfReady to
                // decide whether the release happens now.
                processor.releaseRequested = true
                processor.releaseIfReady()
            }
            16 -> { (payload as Trigger).fire() }
            17 -> { (payload as ManagedSurface).release() }
            18 -> {
                // Kinds 18 and 21 release every value in the registry and skip a null registry.
                val registry = (payload as InputSet).entries
                if (registry != null) {
                    for (variableInput in registry.values) {
                        (variableInput as RegistryEntry).release()
                    }
                }
            }
            19 -> { (payload as MethodResult).notImplemented() }
            20 -> {
                val loop = payload as RenderLoop
                // Kind 20 sets finishing before advance() so the loop sees it on that step.
                loop.finishing = true
                loop.advance()
            }
            21 -> {
                val registry = (payload as Slots).first as EntryRegistry?
                if (registry != null) {
                    for (variableInput in registry.values) {
                        (variableInput as RegistryEntry).release()
                    }
                }
            }
            22 -> loadFont()
            23 -> {
                // Kind 23 runs jobs from the front in order and removes each one only after its
                // runnable returns; if a runnable throws, that job stays at the front of pending.
                while (true) {
                    val queue = payload as TaskQueue
                    val pending = queue.pending
                    // The loop stops when pending is empty or a current job is set; for example,
                    // two pending jobs and no current job both run, and pending ends empty.
                    if (pending.isEmpty() || queue.current != null) {
                        return
                    }
                    (pending[0] as Job).runnable.run()
                    pending.removeAt(0)
                }
            }
            24 -> {
                val slots = payload as Slots
                // Kind 24 uses the deque itself as the lock while it is joined; each entry is
                // followed by the separator in fourth, so entries a and b with separator "," give
                // "a,b,".
                synchronized(slots.first as ArrayDeque<*>) {
                    val editor = (slots.second as SharedPreferences).edit()
                    val key = slots.third as String?
                    val builder = StringBuilder()
                    for (entry in slots.first as ArrayDeque<*>) {
                        builder.append(entry as String?)
                        builder.append(slots.fourth as String?)
                    }
                    // commit() writes synchronously and returns a success flag, which is ignored
                    // here.
                    editor.putString(key, builder.toString()).commit()
                }
            }
            25 -> {
                val task = payload as PendingIntentTask
                // Kind 25 logs a warning and completes the task with null, finishing it without a
                // real result.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + task.intent.action + " finishing.")
                task.completion.trySetResult(null)
            }
            26 -> {
                val setup = (payload as RetryTask).setup
                // Kind 26 retries only while setup is not done; the next step is attached as a
                // listener on the recorder's setup future and runs on the recorder's executor.
                if (!setup.done) {
                    Logger.debug("Recorder", "Retry setupVideo #" + setup.attempt)
                    val recorder = setup.recorder
                    recorder.setupFuture().addListener(StepRunnable(setup, setup.request, setup.config, 9), recorder.executor)
                }
            }
            27 -> { (payload as VideoEncoder).process() }
            // Kind 28 completes the renderer's ready completer with null.
            28 -> { ((payload as GlRenderer).readyCompleter as FutureCompleter).set(null) }
            else -> {
                val entry = payload as ComponentEntry
                if (entry.source.provider.get() != null) {
                    throw ClassCastException()
                }
            }
        }
    }
}
