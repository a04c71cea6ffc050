package camera

import android.util.Size
import android.view.Surface
import capture.Slots
import functional.ValueConsumer
import java.util.concurrent.Executor

class CameraEvent

class CaptureError(message: String?) : Exception(message)

class SavedOutput

class OutputEvent(val output: Any?)

class Frame {
    var closed = false

    fun close() {
        closed = true
    }
}

fun interface Releasable {
    fun release()
}

fun interface SurfaceHandler {
    fun onRequest(spec: SurfaceSpec?)
}

fun interface Controller {
    fun refresh()
}

fun interface Trigger {
    fun fire()
}

class CaptureSession(val group: Slots)

// A request for a surface of the given resolution; it keeps its listener and the surface given to it.
class SurfaceSpec(val resolution: Size) {
    var listener: ValueConsumer? = null
    var surface: Surface? = null
    var releaseListener: ValueConsumer? = null

    fun setListener(executor: Executor, listener: ValueConsumer) {
        this.listener = listener
    }

    fun provideSurface(surface: Surface, executor: Executor, releaseListener: ValueConsumer) {
        this.surface = surface
        this.releaseListener = releaseListener
    }
}

// Holds the latest frame until its delivery task runs, then hands it to the consumer.
class FrameQueue(val consumer: ValueConsumer) {
    val lock = Any()
    var pendingTask: Runnable? = null
    var pendingFrame: Frame? = null

    fun deliver(frame: Frame) {
        consumer.accept(frame)
    }
}
