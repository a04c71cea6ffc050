package rendering

// Runs its step on each advance until it is finishing; the advance after that ends it.
class RenderLoop(val step: Runnable) {
    var finishing = false
    var ended = false

    fun advance() {
        if (ended) return
        if (finishing) ended = true else step.run()
    }
}
