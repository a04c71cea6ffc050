package processing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import camera.SurfaceSpec
import completion.FutureCompleter
import functional.ValueConsumer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// A plain stand-in for the GL renderer: it holds the state the processor reads and the surfaces
// registered with it, and draws nothing.
class GlRenderer(val glThread: Thread, val textureId: Int) {
    val initialized = AtomicBoolean(true)
    var readyCompleter: FutureCompleter? = null
    var inputInfo: Any? = null
    val outputSurfaces = ArrayList<Surface>()

    fun registerOutputSurface(surface: Surface) {
        outputSurfaces.add(surface)
    }

    fun release() {
        initialized.set(false)
        outputSurfaces.clear()
    }
}

// Takes frames from input surfaces and renders them to its output surfaces on the GL thread.
class FrameProcessor(val renderer: GlRenderer, val glExecutor: Executor, val glHandler: Handler) :
    SurfaceTexture.OnFrameAvailableListener {
    var inputCount = 0
    var releaseRequested = false
    val pendingTasks = ArrayList<PendingTask?>()
    val outputSurfaces = LinkedHashMap<OutputSurface, Surface>()

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        if (!releaseRequested) surfaceTexture.updateTexImage()
    }

    // Releases the processor once a release is requested and no input surface is left.
    fun releaseIfReady() {
        if (!releaseRequested || inputCount > 0) return
        for (output in outputSurfaces.keys) output.close()
        outputSurfaces.clear()
        renderer.release()
    }
}

class PendingTask

class OutputSurface(val surface: Surface) {
    val listener = AtomicReference<ValueConsumer?>()
    var closed = false

    fun getSurface(executor: Executor, listener: ValueConsumer): Surface {
        this.listener.set(listener)
        return surface
    }

    fun close() {
        closed = true
    }
}

// Frees an input surface and its texture once its consumer is done with it.
class SurfaceReleaseListener(val processor: FrameProcessor, val spec: SurfaceSpec, val texture: SurfaceTexture, val surface: Surface) :
    ValueConsumer {
    override fun accept(value: Any?) {
        texture.release()
        surface.release()
        processor.inputCount--
        processor.releaseIfReady()
    }
}

class EntryRegistry(val values: List<Any?>)

fun interface RegistryEntry {
    fun release()
}
