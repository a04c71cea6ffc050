/*
 * Logs a failed task's throwable at error level under the ErrorReporter tag.
 */
package errors

import android.util.Log

object ErrorReporter {
    fun report(e: Throwable) {
        Log.e("ErrorReporter", "Task failed", e)
    }
}
