/*
 * Bundles a kind code with a target and a payload into a Runnable whose run() casts both to the
 * types that kind expects and performs one operation, so the work can be handed to an executor and
 * run later. Most kinds are a single call or the completion of a future. Capture kinds 10 to 13
 * check the request tracker and then hand off to the request's callback executor; kinds 10 and 12
 * post new DispatchTask instances of kinds 16 and 15, which pass the failure or the saved file
 * path to the request's result callback. Kinds 26 to 28 give a FrameProcessor pending tasks,
 * output surfaces and input surfaces. Kind 25 turns a scan result into the activity's result
 * intent.
 */
package app.task

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.os.Process
import android.os.StrictMode
import android.util.Log
import android.view.Surface

import androidx.fragment.app.I_2
import androidx.lifecycle.D_2

import boxes.ValueBox
import camera.CameraEvent
import camera.CaptureError
import camera.Frame
import camera.OutputEvent
import camera.Releasable
import camera.SavedOutput
import camera.SurfaceHandler
import camera.SurfaceSpec
import capture.CallbackDispatch
import capture.CaptureCallbacks
import capture.CaptureRequest
import capture.RequestQueue
import capture.RequestTracker
import checks.Conditions
import com.bumptech.glide.d_2
import completion.CompleterFuture
import completion.FutureCompleter
import decoding.MetadataKey
import events.EventCallback
import executors.PriorityThreadFactory
import executors.TaskFuture
import functional.ValueConsumer
import futures.BaseFuture
import futures.CallableFuture
import futures.CancelledState
import futures.FailedState
import gl.GlChecks
import holders.ObjectPair
import listeners.TaggedCallback
import messaging.MessageChannel
import owner.CameraOwner
import pipeline.ImmediateFuture
import pipeline.ManagedSurface
import pipeline.ObservedResult
import pipeline.ObserverWrapper
import pipeline.ResultCallback
import pipeline.Sink
import plugin.CaptureResultCallback
import plugin.FutureListener
import processing.FrameProcessor
import processing.OutputSurface
import processing.PendingTask
import processing.SurfaceReleaseListener
import providers.ValueProvider
import results.ResultHandler
import scanner.ScanResult
import scanner.ScanSession
import support.Logger
import updates.StatusUpdate
import webview.ReplyCallback
import webview.ScriptChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference

// Runs one of several deferred operations on a target, selected by kind.
class DispatchTask(val kind: Int, val target: Any?, val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The delegate may be set only while it still holds the EMPTY marker. A second
                // call throws before the lock is taken. Under the lock, handler is cleared and
                // delegate is set together; the cleared handler is then called with the delegate.
                val provider = target as DeferredProvider
                val delegate = payload as ValueProvider?
                if (provider.delegate !== DeferredProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler: DeferredProvider.Handler?
                synchronized(provider) {
                    handler = provider.handler
                    provider.handler = null
                    provider.delegate = delegate
                }
                // The handler is called after the synchronized block ends, so the provider's
                // monitor is not held while it runs.
                handler?.handle(delegate)
            }
            1 -> {
                // Kind 1 queues providers unresolved while values is still null; once values
                // exists, each new provider is resolved at once with get() under the collection
                // lock.
                val collection = target as LazyCollection
                val provider = payload as ValueProvider?
                synchronized(collection) {
                    if (collection.values == null) {
                        collection.pendingProviders.add(provider)
                    } else {
                        collection.values.add(provider!!.get())
                    }
                }
            }
            2 -> {
                val factory = target as PriorityThreadFactory
                // Kind 2 applies the factory's priority and its StrictMode policy, if any, to the
                // calling thread before running the payload, and both stay on that thread
                // afterwards.
                Process.setThreadPriority(factory.priority)
                val policy = factory.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (payload as Runnable?)!!.run()
            }
            3 -> {
                val callable = target as Callable<*>?
                val future = (payload as ValueBox).value as TaskFuture?
                try {
                    // Kind 3 resolves the future with the callable's result; an Exception fails
                    // the future instead, while other Throwables are not caught here.
                    future!!.resolve(callable!!.call())
                } catch (e: Exception) {
                    future!!.fail(e)
                }
            }
            4 -> { (target as FutureListener).onComplete(payload as CallableFuture?) }
            5 -> {
                val future = target as CallableFuture
                val callable = payload as Callable<*>?
                if (future.state !is CancelledState) {
                    try {
                        val result = callable!!.call()
                        val value = result ?: BaseFuture.NULL_VALUE
                        if (BaseFuture.STATE_UPDATER.compareAndSetValue(future, null, value)) {
                            BaseFuture.finish(future)
                        }
                    } catch (e: Throwable) {
                        // A failure is wrapped in FailedState and stored with the same
                        // compare-and-set, so it too applies only when the state is still unset.
                        val failure = FailedState(e)
                        if (BaseFuture.STATE_UPDATER.compareAndSetValue(future, null, failure)) {
                            BaseFuture.finish(future)
                        }
                    }
                }
            }
            6 -> {
                val update = target as StatusUpdate
                (payload as Sink?)!!.accept(update)
            }
            7 -> {
                (target as Releasable).release()
                val other = payload as Releasable?
                if (other != null) {
                    other.release()
                }
            }
            8 -> {
                val event = target as CameraEvent
                (payload as Sink?)!!.accept(event)
            }
            9 -> { (target as SurfaceHandler).onRequest(payload as SurfaceSpec?) }
            10 -> {
                val tracker = (target as CaptureCallbacks).tracker
                d_2.c()
                // Kinds 10, 12 and 13 return at once for an aborted tracker; kinds 10 to 12 check
                // that the image-captured stage is done before finish().
                if (tracker.aborted) return
                Conditions.check("onImageCaptured() must be called before onFinalResult()", tracker.captureStage.future.isDone)
                tracker.finish()
                val error = payload as CaptureError?
                d_2.c()
                val request = tracker.request
                // The failure reaches the result callback through a kind 16 task on the request's
                // callback executor.
                request.callbackExecutor.execute(DispatchTask(16, request, error))
            }
            11 -> {
                val tracker = (target as CaptureCallbacks).tracker
                d_2.c()
                val frame = payload as Frame?
                if (tracker.aborted) {
                    // Kind 11 closes the frame when the capture was aborted, because nothing else
                    // receives it; otherwise the frame goes to the callback executor.
                    frame!!.close()
                } else {
                    Conditions.check("onImageCaptured() must be called before onFinalResult()", tracker.captureStage.future.isDone)
                    tracker.finish()
                    val request = tracker.request
                    request.callbackExecutor.execute(CallbackDispatch(request, frame, 0))
                }
            }
            12 -> {
                val tracker = (target as CaptureCallbacks).tracker
                d_2.c()
                if (tracker.aborted) return
                Conditions.check("onImageCaptured() must be called before onFinalResult()", tracker.captureStage.future.isDone)
                tracker.finish()
                val request = tracker.request
                // The saved output reaches the result callback through a kind 15 task on the
                // request's callback executor.
                val output = payload as SavedOutput?
                request.callbackExecutor.execute(DispatchTask(15, request, output))
            }
            13 -> {
                val tracker = (target as CaptureCallbacks).tracker
                d_2.c()
                if (tracker.aborted) return
                val request = tracker.request
                // Kind 13 skips the stage check and finish() and passes the bitmap straight on.
                val bitmap = payload as Bitmap?
                request.callbackExecutor.execute(CallbackDispatch(request, bitmap, 1))
            }
            14 -> { (target as RequestQueue).pending.remove(payload as RequestTracker?) }
            15 -> {
                val output = (target as CaptureRequest).outputTarget
                // Kind 15 throws NullPointerException if either the output target or the saved
                // output is null, then reports the target file's absolute path.
                Objects.requireNonNull(output)
                Objects.requireNonNull(payload as SavedOutput?)
                val absolutePath = (output.file as File).absolutePath
                (output.callback as CaptureResultCallback).onSaved(absolutePath)
            }
            16 -> {
                // Kind 16 throws when the request has no output target.
                val output = (target as CaptureRequest).outputTarget
                    ?: throw IllegalStateException("One and only one callback is allowed.")
                val error = payload as CaptureError?
                (output.callback as CaptureResultCallback).onFailure(error)
            }
            17 -> {
                val state = (target as CameraOwner).cameraState
                (payload as I_2?)!!.a(state)
            }
            18 -> {
                val callback = payload as ResultCallback?
                val result = target as ImmediateFuture
                // Kind 18 routes either exception thrown in the try, whether from reading the
                // value or from onSuccess itself, to onError.
                try {
                    callback!!.onSuccess(result.holder.value)
                } catch (e: ExecutionException) {
                    callback!!.onError(e)
                } catch (e: InterruptedException) {
                    callback!!.onError(e)
                }
            }
            19 -> {
                val surface = target as ManagedSurface
                val stackTrace = payload as String?
                try {
                    // Kind 19 calls get() on the termination future; when it returns normally, the
                    // open count drops by one and is logged with the total, for example from 3
                    // open to 2.
                    surface.terminationFuture.get()
                    surface.logCounts(ManagedSurface.openCount.decrementAndGet(), ManagedSurface.totalCount.get(), "Surface terminated")
                } catch (e: Exception) {
                    // Any exception is logged with the stack trace carried in the payload, then
                    // rethrown as IllegalArgumentException built under the surface lock, so closed
                    // and useCount are read together.
                    Logger.error("DeferrableSurface", "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace)
                    synchronized(surface.lock) {
                        throw IllegalArgumentException(String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", surface, surface.closed, surface.useCount), e)
                    }
                }
            }
            20 -> { ((target as ObjectPair).second as D_2).j(payload as ObserverWrapper?) }
            21 -> {
                val result = ((target as ObjectPair).second as D_2).d() as ObservedResult?
                val completer = payload as FutureCompleter?
                if (result == null) {
                    // Kind 21 fails the completer when no result exists yet; otherwise it
                    // completes the completer with the result's value.
                    completer!!.setException(IllegalStateException("Observable has not yet been initialized with a value."))
                } else {
                    completer!!.set(result.value)
                }
            }
            22 -> {
                val wrapper = target as ObserverWrapper
                // Kind 22 drops the update when the wrapper is no longer active.
                if (!wrapper.active.get()) return
                val result = payload as ObservedResult
                wrapper.observer.onUpdate(result.value)
            }
            23 -> {
                // Kind 23 sends the channel and the message as a two-element list on the named
                // postMessage channel with the registrar's codec, and wraps the reply in a kind 20
                // TaskCallback.
                val reply = ReplyCallback(0)
                val channel = target as ScriptChannel
                val message = payload as String
                val registrar = channel.api.registrar
                val codec = registrar.codec()
                MessageChannel(registrar.second, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null)
                    .send(listOf(channel, message), TaskCallback(reply, 20))
            }
            // Kind 24 completes the completer with null first and then cancels the future; the
            // true argument permits interruption.
            24 -> {
                (target as FutureCompleter?)!!.set(null)
                (payload as CompleterFuture?)!!.cancel(true)
            }
            25 -> {
                // imagePath stays null unless an image was requested and the temporary file was
                // written, and only then is the path extra added.
                var imagePath: String? = null
                val session = (target as ResultHandler).session as ScanSession
                val returnImagePath = session.returnImagePath
                val scanResult = payload as ScanResult
                val activity = session.activity
                if (returnImagePath) {
                    val frame = scanResult.source
                    val raw = frame.raw
                    // The JPEG covers the whole frame at quality 90; a 1280x720 frame, for
                    // example, uses the rect 0,0,1280,720.
                    val rect = Rect(0, 0, raw.width, raw.height)
                    val yuvImage = YuvImage(raw.data, frame.format, raw.width, raw.height, null)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    yuvImage.compressToJpeg(rect, 90, byteArrayOutputStream)
                    val jpegBytes = byteArrayOutputStream.toByteArray()

                    // Bitmap taken in half scale from byte array
                    val options = BitmapFactory.Options()
                    // A sample size of 2 halves each dimension, so a 1280x720 JPEG decodes to
                    // 640x360.
                    options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, options)

                    // Rotation
                    val rotation = frame.rotation
                    // createBitmap with the rotation matrix returns a new bitmap; at 90 degrees, a
                    // 640x360 bitmap becomes 360x640.
                    if (rotation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                    }

                    // Save bitmap into temporary file
                    try {
                        // An IOException here is only logged, and the result is still set without
                        // an image path.
                        val imageFile = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val fileOutputStream = FileOutputStream(imageFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                        fileOutputStream.close()
                        imagePath = imageFile.absolutePath
                    } catch (e: IOException) {
                        Log.w("j", "Unable to create temporary file and store bitmap! $e")
                    }
                }
                // Raw bytes are added only when non-empty, and each metadata extra below only when
                // its key is present.
                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                intent.putExtra("SCAN_RESULT", scanResult.result.text)
                val result = scanResult.result
                intent.putExtra("SCAN_RESULT_FORMAT", result.format.toString())
                val rawBytes = result.rawBytes
                if (rawBytes != null && rawBytes.size > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata = result.metadata
                if (metadata != null) {
                    if (metadata.containsKey(MetadataKey.UPC_EAN_EXTENSION)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata[MetadataKey.UPC_EAN_EXTENSION]!!.toString())
                    }
                    val orientation = metadata[MetadataKey.ORIENTATION] as Number?
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }
                    val level = metadata[MetadataKey.ERROR_CORRECTION_LEVEL] as String?
                    if (level != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", level)
                    }
                    val segments = metadata[MetadataKey.BYTE_SEGMENTS] as Iterable<*>?
                    if (segments != null) {
                        var index = 0
                        // Byte segments are numbered from 0 in iteration order, giving
                        // SCAN_RESULT_BYTE_SEGMENTS_0, SCAN_RESULT_BYTE_SEGMENTS_1 and so on.
                        for (segment in segments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$index", segment as ByteArray?)
                            index++
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath)
                }
                // The activity result is set before the session finishes.
                activity.setResult(Activity.RESULT_OK, intent)
                session.finish()
            }
            26 -> { (target as FrameProcessor).pendingTasks.add(payload as PendingTask?) }
            27 -> {
                val processor = target as FrameProcessor
                val executor = processor.glExecutor
                val output = payload as OutputSurface
                // Kind 27 gets the output's surface on the GL executor with a callback tagged with
                // this processor and output, registers that surface with the renderer and records
                // it as belonging to the output.
                val surface = output.getSurface(executor, TaggedCallback(2, processor, output))
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
            28 -> {
                val processor = target as FrameProcessor
                // Kind 28 counts one more input, then requires an initialized renderer and a call
                // on its GL thread before making a SurfaceTexture on the renderer's texture.
                processor.inputCount++
                val renderer = processor.renderer
                GlChecks.checkInitialized(renderer.initialized, true)
                GlChecks.checkThread(renderer.glThread)
                val surfaceTexture = SurfaceTexture(renderer.textureId)
                val spec = payload as SurfaceSpec
                val resolution = spec.resolution
                // The texture's buffer size follows the requested resolution, e.g. 1920x1080 for a
                // spec with that resolution.
                surfaceTexture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(surfaceTexture)
                val listener = EventCallback(6, processor, spec)
                val executor = processor.glExecutor
                spec.setListener(executor, listener)
                // The release listener receives the processor, the spec, the texture and the
                // surface.
                spec.provideSurface(surface, executor, SurfaceReleaseListener(processor, spec, surfaceTexture, surface))
                // Frame-available callbacks go to the processor and are delivered on its GL
                // handler.
                surfaceTexture.setOnFrameAvailableListener(processor, processor.glHandler)
            }
            else -> {
                // Any other kind reads the consumer from the atomic reference only when the task
                // runs, so whichever consumer is set at that moment receives the OutputEvent.
                val output = target as OutputSurface
                ((payload as AtomicReference<*>?)!!.get() as ValueConsumer).accept(OutputEvent(output))
            }
        }
    }
}
