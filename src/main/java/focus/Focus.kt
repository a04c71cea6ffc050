package focus

class FocusTask(val manager: FocusManager)

// Starts a focus pass when asked and not busy; the pass keeps it busy until its task clears the flag.
class FocusManager(val pass: Runnable) {
    var busy = false

    fun schedule() {
        if (busy) return
        busy = true
        pass.run()
    }
}
