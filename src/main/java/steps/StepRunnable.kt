package steps

import video.VideoSetup

// A setup step selected by kind; kind 9 runs the next setup attempt.
class StepRunnable(val setup: VideoSetup, val request: Any?, val config: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            9 -> setup.setUp(request, config)
        }
    }
}
