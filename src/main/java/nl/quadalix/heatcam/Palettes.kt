/*
 * Builds the fixed list of palettes, each a 256-entry table of packed RGB colors: two blend
 * gradient stops, one comes from the turbo polynomial fit, and two are gray ramps. gradient maps
 * each slot to a position from 0 to 1, finds the two stops around it and blends each channel
 * linearly. turbo evaluates one fifth-degree polynomial per channel and clamps the result to a
 * byte.
 */
package nl.quadalix.heatcam

import android.graphics.Color

object Palettes {
    val all = listOf(
        Palette("Iron", gradient(
            0.00f to 0x000000,
            0.15f to 0x1E0060,
            0.35f to 0x9A0090,
            0.55f to 0xE8361C,
            0.75f to 0xF2A900,
            0.90f to 0xFFE860,
            1.00f to 0xFFFFFF,
        )),
        Palette("Rainbow", IntArray(256) { turbo(it / 255f) }),
        Palette("White hot", IntArray(256) {
            Color.rgb(it, it, it)
        }),
        Palette("Black hot", IntArray(256) {
            // Inverted ramp, so index 0 is white and 255 is black.
            val v = 255 - it
            Color.rgb(v, v, v)
        }),
        Palette("Arctic", gradient(
            0.00f to 0x05103A,
            0.40f to 0x1D5FBF,
            0.60f to 0x8FD3F5,
            0.75f to 0xF2C14E,
            0.90f to 0xE8361C,
            1.00f to 0xFFF4E0,
        )),
    )

    /**
     * Builds a 256-entry LUT from gradient stops. Stops are (position 0..1, RGB int).
     */
    fun gradient(vararg stops: Pair<Float, Int>): IntArray {
        val lut = IntArray(256)
        for (i in 0..255) {
            val t = i / 255f
            // Find the two stops this value falls between.
            val idx = stops.indexOfFirst { it.first >= t }.coerceAtLeast(1)
            val (p0, c0) = stops[idx - 1]
            val (p1, c1) = stops[idx]
            // The clamp keeps f within 0..1 when t lies before the first stop or after the last.
            val f = ((t - p0) / (p1 - p0)).coerceIn(0f, 1f)
            fun ch(shift: Int): Int {
                val a = (c0 shr shift) and 0xFF
                val b = (c1 shr shift) and 0xFF
                // toInt truncates, so a channel blended to 127.9 becomes 127.
                return (a * (1 - f) + b * f).toInt()
            }
            lut[i] = Color.rgb(ch(16), ch(8), ch(0))
        }
        return lut
    }

    // Polynomial approximation of the Turbo colormap (x in 0..1).
    private fun turbo(x: Float): Int {
        val r = ((((59.28638f * x - 152.9424f) * x + 132.13109f) * x - 42.660324f) * x + 4.6153927f) * x + 0.13572139f
        val g = ((((2.8295660f * x + 4.2772985f) * x - 14.185034f) * x + 4.8429666f) * x + 2.1941884f) * x + 0.09140261f
        val b = ((((27.34825f * x - 89.90311f) * x + 110.36277f) * x - 60.582047f) * x + 12.641946f) * x + 0.1066733f
        fun c(v: Float) = ((v.coerceIn(0f, 1f)) * 255).toInt()
        return Color.rgb(c(r), c(g), c(b))
    }
}
