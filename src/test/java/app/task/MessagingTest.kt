/*
 * Checks, under Robolectric, what DeferredAction and DispatchTask do with push, method-channel,
 * video and script-channel targets. Each test builds a target, runs one of the two actions with an
 * integer chosen for that target, and asserts the visible effect. The effects show up in three
 * places: the seen list, Robolectric's ShadowLog, and the syncsStarted counter that
 * FirebaseMessaging.k() raises.
 */
package app.task

import android.content.Intent
import androidx.concurrent.futures.CallbackToFutureAdapter
import bridge.Messenger
import channel.MethodResult
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import push.PendingIntentTask
import push.SyncKey
import push.SyncOperation
import push.TaskCompletion
import retry.RetryTask
import video.Recorder
import video.VideoEncoder
import video.VideoSetup
import webview.ApiRegistrar
import webview.ChannelApi
import webview.ListCodec
import webview.ScriptChannel
import java.nio.ByteBuffer
import java.util.AbstractMap.SimpleEntry

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * Records lambda calls in the order they happen. JUnit makes a new instance for each test
     * method, so the list starts empty in every test.
     */
    private val seen = ArrayList<Any?>()

    @Test
    fun dueSyncStartsAndOtherWaits() {
        val due = FirebaseMessaging()
        val later = FirebaseMessaging()
        // Only the operation built with 0 is expected to start a sync; the one built with
        // Long.MAX_VALUE is expected not to. syncsStarted only rises through k().
        DeferredAction(SimpleEntry(SyncKey(SyncOperation(due, 0)), null), null).run()
        DeferredAction(SimpleEntry(SyncKey(SyncOperation(later, Long.MAX_VALUE)), null), null).run()
        assertEquals(1, due.syncsStarted)
        assertEquals(0, later.syncsStarted)
    }

    @Test
    fun methodAnsweredNotImplementedAndEncoderProcessed() {
        // Both lambdas add to seen, so the assertion below checks that each ran and that they ran
        // in the order the actions were run.
        DeferredAction(MethodResult { seen.add("not implemented") }, 19).run()
        DeferredAction(VideoEncoder { seen.add("processed") }, 27).run()
        assertEquals(listOf("not implemented", "processed"), seen)
    }

    @Test
    fun timedOutIntentFinishedOnce() {
        val task = PendingIntentTask(Intent("com.example.PUSH"), TaskCompletion())
        DeferredAction(task, 25).run()
        // The completion is already complete after one run. A later trySetResult therefore returns
        // false, so the intent is finished exactly once, and the single FirebaseMessaging log
        // entry must quote the intent action.
        assertTrue(task.completion.complete)
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").single().msg.contains("com.example.PUSH"))
        assertFalse(task.completion.trySetResult("late"))
    }

    @Test
    fun videoSetupRetriedOnceRecorderIsReady() {
        // Holds the Completer so the test decides when the recorder's future finishes; until then
        // the setup cannot run.
        var ready: CallbackToFutureAdapter.Completer<Any>? = null
        // The executor adds "executor" before running the task inline, so seen shows that the
        // retry went through it.
        val recorder = Recorder({ seen.add("executor"); it.run() }, CallbackToFutureAdapter.getFuture { ready = it; "setup" })
        val setup = VideoSetup(recorder, "request", "config") { request, config -> seen.add(listOf(request, config)); true }
        DeferredAction(RetryTask(setup), 26).run()
        assertTrue(seen.isEmpty())
        // Completing the future is expected to run the executor first and then the setup lambda
        // with both arguments.
        ready!!.set(null)
        assertEquals(listOf("executor", listOf("request", "config")), seen)
        assertTrue(setup.done)
        // A second retry on a finished setup must not try again, so attempt stays at 1.
        DeferredAction(RetryTask(setup), 26).run()
        assertEquals(1, setup.attempt)
    }

    @Test
    fun scriptMessagePostedAndReplyHandedOn() {
        var sent: Pair<String, Any?>? = null
        // Plays the other side of the channel: it keeps the channel name and decoded message, then
        // replies at once with an encoded ["ok"], so the reply path runs before run() returns.
        val channel = ScriptChannel(ChannelApi(ApiRegistrar(Messenger { name, message, reply ->
            sent = Pair(name, ListCodec.decodeMessage(message))
            reply!!.accept(ListCodec.encodeMessage(listOf("ok")))
        })))
        DispatchTask(23, channel, "hello").run()
        assertEquals(Pair("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", listOf(channel.toString(), "hello")), sent)
        // The reply is decoded and logged under the JavaScriptChannel tag.
        assertEquals("postMessage reply: [ok]", ShadowLog.getLogsForTag("JavaScriptChannel").single().msg)
    }
}
