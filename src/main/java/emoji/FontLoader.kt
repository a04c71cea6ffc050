package emoji

import android.content.Context
import android.net.Uri
import push.EmojiMetadata

class FontInfo(val uri: Uri, val resultCode: Int)

interface LoaderCallback {
    fun onLoaded(metadata: EmojiMetadata)

    fun onFailed(error: Throwable?)
}

// Loads the emoji font that a font provider answered; cleanUp() drops the callback once it is told.
class FontLoader(val context: Context, private val font: FontInfo, var callback: LoaderCallback?) {
    val lock = Any()

    fun fetchFont() = font

    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
