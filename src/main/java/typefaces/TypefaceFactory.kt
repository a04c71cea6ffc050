package typefaces

import android.content.Context
import android.graphics.Typeface
import emoji.FontInfo

class TypefaceFactory {
    // Makes a typeface of the given style from the first font's file.
    fun createFromFonts(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? {
        val path = fonts.firstOrNull()?.uri?.path ?: return null
        return Typeface.create(Typeface.createFromFile(path), style)
    }

    companion object {
        val instance = TypefaceFactory()
    }
}
