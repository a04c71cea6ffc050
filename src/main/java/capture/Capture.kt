/*
 * Holds a capture request and the state used to track it. A request carries the executor its
 * callbacks run on, the output target and the capture callback. A RequestTracker pairs the request
 * with the capture stage, and that stage's future shows whether the stage is over.
 * CallbackDispatch is a Runnable that calls the request's callback with the value it was built
 * with.
 */
package capture

import android.graphics.Bitmap
import camera.Frame
import plugin.CaptureResultCallback
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Future

class Slots(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?)

class CaptureCallbacks(val tracker: RequestTracker)

class CaptureStage(val future: Future<*>)

class RequestTracker(val request: CaptureRequest, val captureStage: CaptureStage) {
    var aborted = false
    var cancelRequested = false
    var finished = false

    fun finish() {
        finished = true
    }
}

class RequestQueue {
    val pending = ArrayList<RequestTracker?>()
}

class OutputTarget(val file: File?, val callback: CaptureResultCallback?)

interface CaptureCallback {
    fun onCaptured(frame: Frame?)

    fun onBitmap(bitmap: Bitmap?)
}

class CaptureRequest(val callbackExecutor: Executor, val outputTarget: OutputTarget, val callback: CaptureCallback?)

// Gives the request's callback a captured frame (mode 0) or a preview bitmap (mode 1).
class CallbackDispatch(val request: CaptureRequest, val value: Any?, val mode: Int) : Runnable {
    override fun run() {
        // Mode 0 casts the value to Frame and mode 1 casts it to Bitmap; any other mode does
        // nothing, and a null callback throws NullPointerException through the !! operator.
        when (mode) {
            0 -> request.callback!!.onCaptured(value as Frame?)
            1 -> request.callback!!.onBitmap(value as Bitmap?)
        }
    }
}
