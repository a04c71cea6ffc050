/*
 * Guards work on the GL thread. Each check throws IllegalStateException when the initialized flag
 * differs from the expected value, or when the caller is not the GL thread itself, compared by
 * identity.
 */
package gl

import java.util.concurrent.atomic.AtomicBoolean

object GlChecks {
    fun checkInitialized(initialized: AtomicBoolean, expected: Boolean) {
        if (initialized.get() != expected) throw IllegalStateException(if (expected) "GL not initialized" else "GL already initialized")
    }

    fun checkThread(thread: Thread) {
        if (Thread.currentThread() !== thread) throw IllegalStateException("Not in the GL thread.")
    }
}
