package nl.quadalix.heatcam

/**
 * The two UVC video interfaces on the device. What matters is which format subtypes the
 * interface exposes, not where they are in the interface list, so classify by that.
 */
internal enum class StreamKind(val formatSubtype: Int, val frameSubtype: Int) {
    /**
     * UVC VS_FORMAT and VS_FRAME descriptor subtypes that findStream matches.
     */
    THERMAL(4, 5),  // uncompressed frames
    VISIBLE(6, 7),  // mjpeg frames
}
