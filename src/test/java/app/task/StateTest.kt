package app.task

import android.widget.Toast
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun toastShown() {
        val toast = Toast.makeText(RuntimeEnvironment.getApplication(), "hi", Toast.LENGTH_SHORT)
        DeferredAction(Pair(toast, null), 13).run()
        assertSame(toast, ShadowToast.getLatestToast())
    }
}
