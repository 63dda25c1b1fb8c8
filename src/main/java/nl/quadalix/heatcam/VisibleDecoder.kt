package nl.quadalix.heatcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Decodes MJPEG frames from the visible camera on a worker thread into a photo and an
 * edge-detected bitmap, keeping the original [jpeg].
 */
class VisibleDecoder(private val onImage: (VisibleImage) -> Unit) {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "visible-decode") }
    private val busy = AtomicBoolean(false)
    private val options = BitmapFactory.Options().apply {
        // Halves width and height, so the edge map is half size too.
        inSampleSize = 2          // half resolution
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    private var failures = 0

    fun submit(jpeg: ByteArray) {
        // At most one decode is in flight. Frames arriving meanwhile are dropped, not queued.
        if (!busy.compareAndSet(false, true)) return // drop frames instead of stacking up.
        worker.execute {
            try {
                // onImage runs on the worker thread.
                decode(jpeg)?.let(onImage)
            } catch (e: Exception) {
                Log.w("Visible", "decode failed", e)
            } finally {
                // Runs in finally so an exception in decode or onImage cannot leave every later
                // frame dropped.
                busy.set(false)
            }
        }
    }

    private fun decode(jpeg: ByteArray): VisibleImage? {
        var photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        // The retry happens only when decoding failed and hasHuffmanTables reports no tables.
        if (photo == null && !hasHuffmanTables(jpeg)) {
            val patched = withDefaultHuffmanTables(jpeg)
            photo = BitmapFactory.decodeByteArray(patched, 0, patched.size, options)
        }
        if (photo == null) {
            // Logs the 1st, 51st, 101st... failure. failures is only touched on the single worker
            // thread.
            if (failures++ % 50 == 0) Log.w("Visible", "undecodable frame (${jpeg.size} bytes)")
            return null
        }
        return VisibleImage(photo, edges(photo), jpeg)
    }

    private fun edges(photo: Bitmap): Bitmap {
        val w = photo.width
        val h = photo.height
        val px = IntArray(w * h)
        photo.getPixels(px, 0, w, 0, 0, w, h)
        // Grayscale, then stretch the contrast before taking gradients.
        val gray = IntArray(w * h) { val p = px[it]; (((p shr 16) and 0xFF) * 3 + ((p shr 8) and 0xFF) * 6 + (p and 0xFF)) / 10 }
        stretchContrast(gray)
        // Sobel gradient magnitude, drawn as white with the strength as alpha.
        val out = IntArray(w * h)
        // The one-pixel border is skipped and stays fully transparent.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val gx = gray[i - w + 1] + 2 * gray[i + 1] + gray[i + w + 1] -
                gray[i - w - 1] - 2 * gray[i - 1] - gray[i + w - 1]
            val gy = gray[i + w - 1] + 2 * gray[i + w] + gray[i + w + 1] -
                gray[i - w - 1] - 2 * gray[i - w] - gray[i - w + 1]
            // Example: |gx|+|gy| = 150 gives (150 - 90) * 3 / 2 = 90 alpha. Sums of 217 or more
            // hit the 190 cap, and 90 or less gives 0.
            val m = (abs(gx) + abs(gy) - EDGE_FLOOR) * 3 / 2
            val a = m.coerceIn(0, 190)
            out[i] = (a shl 24) or 0xFFFFFF
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Linear stretch with 2% black/white clipping. Amplifies noise in flat scenes, so the
     * range is floored and the result is only used as the edge map, never as the picture. */
    private fun stretchContrast(gray: IntArray) {
        val hist = IntArray(256)
        for (v in gray) hist[v]++
        val clip = gray.size / 50
        var lo = 0; var seen = 0
        while (lo < 255 && seen + hist[lo] < clip) seen += hist[lo++]
        var hi = 255; seen = 0
        while (hi > lo && seen + hist[hi] < clip) seen += hist[hi--]
        // With the 48 floor, gain is at most 255/48 ≈ 5.3x. Example: lo 100, hi 120 stretches over
        // 48, not 20.
        val range = (hi - lo).coerceAtLeast(48)
        for (i in gray.indices) gray[i] = ((gray[i] - lo) * 255 / range).coerceIn(0, 255)
    }

    private companion object {
        // Gradient magnitude below this is not drawn as an edge.
        const val EDGE_FLOOR = 90
    }
}

/** Whether the header segments before the start of scan include a DHT (FF C4) segment. */
internal fun hasHuffmanTables(jpeg: ByteArray) = scanStart(jpeg).second

/** A copy of [jpeg] with [DEFAULT_DHT] put in before the start of scan; [jpeg] stays as it was. */
internal fun withDefaultHuffmanTables(jpeg: ByteArray): ByteArray {
    val at = scanStart(jpeg).first
    return jpeg.copyOfRange(0, at) + DEFAULT_DHT + jpeg.copyOfRange(at, jpeg.size)
}

/**
 * Walks the marker segments after SOI by their lengths. Returns the offset of the start of scan
 * (or where the walk ended) and whether a DHT segment came before it.
 */
private fun scanStart(jpeg: ByteArray): Pair<Int, Boolean> {
    var i = 2
    var dht = false
    while (i + 3 < jpeg.size && jpeg[i] == 0xFF.toByte()) {
        val marker = jpeg[i + 1].toInt() and 0xFF
        if (marker == 0xDA) break
        if (marker == 0xC4) dht = true
        i += 2 + (((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF))
    }
    return i to dht
}

/**
 * One DHT segment (length 0x1A2) with the standard tables of ITU T.81 Annex K.3. Each table is its
 * class and id, 16 code-length counts, then its values: DC and AC luminance, DC and AC chrominance.
 */
private val DEFAULT_DHT = ("FFC401A2" +
    "00" + "00010501010101010100000000000000" + "000102030405060708090A0B" +
    "10" + "0002010303020403050504040000017D" +
    "01020300041105122131410613516107227114328191A1082342B1C11552D1F02433627282090A161718191A25" +
    "262728292A3435363738393A434445464748494A535455565758595A636465666768696A737475767778797A83" +
    "8485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3" +
    "D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1F2F3F4F5F6F7F8F9FA" +
    "01" + "00030101010101010101010000000000" + "000102030405060708090A0B" +
    "11" + "00020102040403040705040400010277" +
    "000102031104052131061241510761711322328108144291A1B1C109233352F0156272D10A162434E125F11718" +
    "191A262728292A35363738393A434445464748494A535455565758595A636465666768696A737475767778797A" +
    "82838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CA" +
    "D2D3D4D5D6D7D8D9DAE2E3E4E5E6E7E8E9EAF2F3F4F5F6F7F8F9FA")
    .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
