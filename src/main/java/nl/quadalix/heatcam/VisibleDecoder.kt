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
