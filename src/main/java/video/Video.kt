package video

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

fun interface VideoEncoder {
    fun process()
}

// setupFuture() completes when the recorder is ready for the next setup.
class Recorder(val executor: Executor, private val pendingSetup: ListenableFuture<*>) {
    fun setupFuture() = pendingSetup
}

// A video setup tried attempt by attempt until one succeeds.
class VideoSetup(val recorder: Recorder, val request: Any?, val config: Any?, private val attemptSetup: (Any?, Any?) -> Boolean) {
    var done = false
    var attempt = 0

    fun setUp(request: Any?, config: Any?) {
        attempt++
        done = attemptSetup(request, config)
    }
}
