package executors

import android.os.StrictMode
import app.task.DispatchTask
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ThreadFactory

// Makes threads that run their runnable at the given priority under the given policy.
class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(DispatchTask(2, this, r))
}

class TaskFuture : CompletableFuture<Any?>() {
    fun resolve(value: Any?) = complete(value)

    fun fail(e: Throwable) = completeExceptionally(e)
}
