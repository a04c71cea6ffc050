package app.task

import functional.ValueConsumer

// A reply callback selected by kind; kind 20 hands the reply on to its target.
class TaskCallback(val target: Any?, val kind: Int) : ValueConsumer {
    override fun accept(value: Any?) {
        when (kind) {
            20 -> (target as ValueConsumer).accept(value)
        }
    }
}
