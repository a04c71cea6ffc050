package events

import completion.FutureCompleter
import functional.ValueConsumer
import processing.FrameProcessor

class PendingEvent(var completer: FutureCompleter?)

// A surface spec's listener, selected by kind; kind 6 gives the spec's info to the processor's renderer.
class EventCallback(val kind: Int, val target: Any?, val payload: Any?) : ValueConsumer {
    override fun accept(value: Any?) {
        when (kind) {
            6 -> (target as FrameProcessor).renderer.inputInfo = value
        }
    }
}
