package listeners

import functional.ValueConsumer
import processing.FrameProcessor
import processing.OutputSurface

// An output's event listener, selected by kind; kind 2 drops the output from the processor and closes it.
class TaggedCallback(val kind: Int, val target: Any?, val payload: Any?) : ValueConsumer {
    override fun accept(value: Any?) {
        when (kind) {
            2 -> {
                val output = payload as OutputSurface
                (target as FrameProcessor).outputSurfaces.remove(output)
                output.close()
            }
        }
    }
}
