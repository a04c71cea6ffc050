package app.task

import providers.ValueProvider

// A provider whose delegate is given later, once (DispatchTask kind 0); until then it answers null.
// The handler waits for the delegate and is called with it once it is given.
class DeferredProvider(var handler: Handler?) : ValueProvider {
    fun interface Handler {
        fun handle(provider: ValueProvider?)
    }

    @Volatile
    var delegate: ValueProvider? = EMPTY

    override fun get(): Any? = delegate?.get()

    companion object {
        val EMPTY = ValueProvider { null }
    }
}
