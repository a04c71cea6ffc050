/*
 * Callbacks for when a CallableFuture completes, and for when a capture is saved to a path or
 * fails.
 */
package plugin

import camera.CaptureError
import futures.CallableFuture

fun interface FutureListener {
    fun onComplete(future: CallableFuture?)
}

interface CaptureResultCallback {
    fun onSaved(path: String)

    fun onFailure(error: CaptureError?)
}
