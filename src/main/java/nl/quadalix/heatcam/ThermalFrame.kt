package nl.quadalix.heatcam

const val IMG_W = 256
const val IMG_H = 192
private const val TEMP_ROW = 194             // temperature measurements start here
/**
 * 194 rows up to the readings plus 192 rows of readings.
 */
private const val FRAME_ROWS = 386
/**
 * 256 * 2 * 386 = 197632 bytes.
 */
const val FRAME_BYTES = IMG_W * 2 * FRAME_ROWS     // full frame incl. padding rows

// Per frame: a 256x192 image taken from the low byte of each 16-bit pixel, then from row 194 a
// 256x192 sensor reading of 16 bit little-endian units of 1/64 K.
class ThermalFrame(raw: ByteArray) {
    val image = IntArray(IMG_W * IMG_H)  // 8 bit grayscale for preview
    val temps = FloatArray(IMG_W * IMG_H) // degrees C
    var minIndex = 0; private set
    var maxIndex = 0; private set
    val min: Float get() = temps[minIndex]
    val max: Float get() = temps[maxIndex]

    init {
        for (i in image.indices) image[i] = raw[i * 2].toInt() and 0xFF
        // Same offset as TEMP_ROW: 194 * 256 * 2 = 99328 bytes. raw must hold at least
        // FRAME_BYTES.
        val base = TEMP_ROW * IMG_W * 2  // temperature rows start at row 194
        for (i in temps.indices) {
            val units = (raw[base + i * 2].toInt() and 0xFF) or
                ((raw[base + i * 2 + 1].toInt() and 0xFF) shl 8)
            // Example: 19200 units is 300 K, which is 26.85 °C.
            temps[i] = units / 64f - 273.15f
            // temps[0] is written before the first comparison, so the starting index 0 is valid.
            if (temps[i] < temps[minIndex]) minIndex = i
            if (temps[i] > temps[maxIndex]) maxIndex = i
        }
    }

    /** Sanity check on the temperature readings. Dark apps and occluded lenses produce junk. */
    val isPlausible get() = min > -60f && max < 1000f && (max - min) < 900f

    /**
     * Out-of-range coordinates are clamped to the nearest edge pixel.
     */
    fun tempAt(x: Int, y: Int) = temps[y.coerceIn(0, IMG_H - 1) * IMG_W + x.coerceIn(0, IMG_W - 1)]
}
