/*
 * Finds one table in a font held in a ByteBuffer by scanning the table directory for the tag
 * constant, and returns a slice covering only that table.
 */
package metadata

import java.io.IOException
import java.nio.ByteBuffer

object MetadataParser {
    private const val META_TAG = 0x6d657461

    // Reads the font's table directory and answers its 'meta' table.
    fun parse(buffer: ByteBuffer): ByteBuffer {
        // The table count is an unsigned 16-bit value, so the mask keeps counts above 32767 from
        // turning negative.
        val tables = buffer.getShort(4).toInt() and 0xffff
        for (i in 0 until tables) {
            // Records start after the 12-byte header and take 16 bytes each. For i = 2 the record
            // starts at 44, its offset is read at 52 and its length at 56.
            val record = 12 + 16 * i
            if (buffer.getInt(record) == META_TAG) {
                val offset = buffer.getInt(record + 8)
                val table = buffer.duplicate()
                table.position(offset)
                table.limit(offset + buffer.getInt(record + 12))
                return table.slice()
            }
        }
        throw IOException("Cannot read metadata.")
    }
}
