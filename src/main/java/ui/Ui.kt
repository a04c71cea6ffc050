/*
 * A state machine whose started flag begins as true and is set by resume() or setRunning().
 */
package ui

class StateWatcher(val machine: StateMachine)

class StateMachine(var state: Int) {
    var started = true

    fun setRunning(running: Boolean) {
        started = running
    }

    fun resume() {
        setRunning(true)
    }
}
