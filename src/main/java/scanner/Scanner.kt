/*
 * Models a barcode scan: the raw image, the frame's format and rotation, the decoded text, raw
 * bytes and metadata, and a session whose finish() ends the activity. PreviewControl restarts a
 * preview by pausing and then resuming the view, and does nothing for a null view.
 */
package scanner

import android.app.Activity
import com.journeyapps.barcodescanner.BarcodeView
import decoding.MetadataKey

class ScanSession(val activity: Activity, val returnImagePath: Boolean) {
    fun finish() {
        activity.finish()
    }
}

class RawImage(val data: ByteArray, val width: Int, val height: Int)

class SourceFrame(val raw: RawImage, val format: Int, val rotation: Int)

class DecodedResult(val text: String?, val format: Any, val rawBytes: ByteArray?, val metadata: Map<MetadataKey, Any?>?)

class ScanResult(val source: SourceFrame, val result: DecodedResult)

object PreviewControl {
    // Stops the preview and starts it again.
    fun restart(view: BarcodeView?) {
        if (view == null) return
        view.pause()
        view.resume()
    }
}
