/*
 * Keys for the extra data carried in a decoded result's metadata map.
 */
package decoding

enum class MetadataKey {
    UPC_EAN_EXTENSION,
    ORIENTATION,
    ERROR_CORRECTION_LEVEL,
    BYTE_SEGMENTS,
}
