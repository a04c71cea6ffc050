/*
 * Checks how scan results, preview restarts and emoji font loading are handled when run through
 * DispatchTask and DeferredAction. The scan helper drives a ResultHandler with a tiny NV21 frame
 * and a decoded result, then checks that the activity finished with RESULT_OK; the two scan tests
 * then read the extras of the returned intent. The font test writes a small file to the cache
 * directory and loads it three ways, collecting each callback outcome in order.
 */
package app.task

import android.app.Activity
import android.graphics.ImageFormat
import android.net.Uri
import boxes.ValueBox
import com.journeyapps.barcodescanner.BarcodeView
import decoding.MetadataKey
import emoji.FontInfo
import emoji.FontLoader
import emoji.LoaderCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import push.EmojiMetadata
import results.ResultHandler
import scanner.DecodedResult
import scanner.RawImage
import scanner.ScanResult
import scanner.ScanSession
import scanner.SourceFrame
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh activity on each call, so every result intent is separate. returnImage
     * decides whether an image path extra is expected.
     */
    private fun scan(returnImage: Boolean, result: DecodedResult): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // NV21 uses 12 bits per pixel, so an 8×4 frame needs 8*4*3/2 = 48 bytes.
        val frame = SourceFrame(RawImage(ByteArray(8 * 4 * 3 / 2), 8, 4), ImageFormat.NV21, 90)
        DispatchTask(25, ResultHandler(ScanSession(activity, returnImage)), ScanResult(frame, result)).run()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun scanResultReturnedWithItsExtras() {
        val segment = byteArrayOf(1, 2)
        // Each metadata key becomes its own extra. The extension arrives as the string "12", the
        // orientation as an int, and each byte segment under an indexed key starting at _0.
        val metadata = mapOf(MetadataKey.UPC_EAN_EXTENSION to 12, MetadataKey.ORIENTATION to 90, MetadataKey.ERROR_CORRECTION_LEVEL to "L", MetadataKey.BYTE_SEGMENTS to listOf(segment))
        val activity = scan(true, DecodedResult("text", "QR_CODE", byteArrayOf(9), metadata))
        val intent = shadowOf(activity).resultIntent
        assertEquals("text", intent.getStringExtra("SCAN_RESULT"))
        assertEquals("QR_CODE", intent.getStringExtra("SCAN_RESULT_FORMAT"))
        assertArrayEquals(byteArrayOf(9), intent.getByteArrayExtra("SCAN_RESULT_BYTES"))
        assertEquals("12", intent.getStringExtra("SCAN_RESULT_UPC_EAN_EXTENSION"))
        assertEquals(90, intent.getIntExtra("SCAN_RESULT_ORIENTATION", 0))
        assertEquals("L", intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"))
        assertArrayEquals(segment, intent.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_0"))
        // The saved frame must sit directly in the activity's cache directory and must not be
        // empty.
        val image = File(intent.getStringExtra("SCAN_RESULT_IMAGE_PATH")!!)
        assertEquals(activity.cacheDir, image.parentFile)
        assertTrue(image.length() > 0)
    }

    @Test
    fun emptyBytesAndUnaskedImageLeftOut() {
        // With empty raw bytes, null metadata and returnImage false, neither the bytes extra nor
        // the image path may appear.
        val intent = shadowOf(scan(false, DecodedResult("text", "EAN_13", ByteArray(0), null))).resultIntent
        assertFalse(intent.hasExtra("SCAN_RESULT_BYTES"))
        assertFalse(intent.hasExtra("SCAN_RESULT_IMAGE_PATH"))
    }

    @Test
    fun previewRestarted() {
        val view = BarcodeView(context)
        // A box holding the view is expected to resume its preview; a box holding null must run
        // without throwing.
        DeferredAction(ValueBox(view), 11).run()
        assertTrue(view.previewing)
        DeferredAction(ValueBox(null), 11).run()
    }

    @Test
    fun emojiFontLoadedOrFailed() {
        // The puts fill exactly the 32 allocated bytes (4+2+2+4+4+4+4+4+4). onLoaded is expected
        // to report 42, the last int written, as the first int of the metadata.
        val font = ByteBuffer.allocate(32).putInt(0x00010000).putShort(1).putShort(16).putInt(0)
            .putInt(0x6d657461).putInt(0).putInt(28).putInt(4).putInt(42).array()
        val file = File(context.cacheDir, "emoji.ttf").apply { writeBytes(font) }
        val outcomes = ArrayList<Any?>()
        // Runs one loader and checks that its callback field is null afterwards, whether loading
        // worked or failed.
        fun load(uri: Uri, resultCode: Int) {
            val loader = FontLoader(context, FontInfo(uri, resultCode), object : LoaderCallback {
                override fun onLoaded(metadata: EmojiMetadata) { outcomes.add(metadata.metadata.getInt(0)) }
                override fun onFailed(error: Throwable?) { outcomes.add(error!!.message) }
            })
            DeferredAction(loader, 22).run()
            assertNull(loader.callback)
        }
        // Three cases in order: the file with result code 0 loads, the same file with code 1 fails
        // with a message quoting the code, and a missing file fails to open.
        load(Uri.fromFile(file), 0)
        load(Uri.fromFile(file), 1)
        load(Uri.fromFile(File(context.cacheDir, "missing.ttf")), 0)
        assertEquals(listOf(42, "fetchFonts result is not OK. (1)", "Unable to open file."), outcomes)
    }
}
