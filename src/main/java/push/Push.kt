package push

import android.content.Intent
import android.graphics.Typeface
import java.nio.ByteBuffer

// A token sync that is due once its time has come.
class SyncOperation(val messaging: Any?, val dueAt: Long) {
    fun shouldRun() = System.currentTimeMillis() >= dueAt
}

class SyncKey(val operation: SyncOperation)

// Completes once: later results are refused.
class TaskCompletion {
    var complete = false
    var result: Any? = null

    @Synchronized
    fun trySetResult(value: Any?): Boolean {
        if (complete) return false
        complete = true
        result = value
        return true
    }
}

class PendingIntentTask(val intent: Intent, val completion: TaskCompletion)

class EmojiMetadata(val typeface: Typeface, val metadata: ByteBuffer)
