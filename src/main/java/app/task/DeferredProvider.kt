package app.task

import providers.ValueProvider

// A provider whose delegate is given later, once (DispatchTask kind 0); until then it answers null.
class DeferredProvider(var handler: Any?) : ValueProvider {
    @Volatile
    var delegate: ValueProvider? = EMPTY

    override fun get(): Any? = delegate?.get()

    companion object {
        val EMPTY = ValueProvider { null }
    }
}
