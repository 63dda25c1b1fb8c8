/*
 * Builds a raw frame by hand and checks what ThermalFrame reads from it: preview bytes two to a
 * pixel from the start, little-endian readings in 1/64 K from row 194, their extremes, and
 * isPlausible.
 */
package nl.quadalix.heatcam

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ThermalFrameTest {
    private val raw = ByteArray(FRAME_BYTES)

    private fun reading(i: Int, units: Int) {
        raw[194 * IMG_W * 2 + i * 2] = units.toByte()
        raw[194 * IMG_W * 2 + i * 2 + 1] = (units shr 8).toByte()
    }

    @Test
    fun parsesPreviewReadingsAndExtremes() {
        raw[2 * (5 * IMG_W + 7)] = 200.toByte()
        for (i in 0 until IMG_W * IMG_H) reading(i, 19200)
        reading(3 * IMG_W + 4, 18000)
        reading(100 * IMG_W + 9, 20000)
        val f = ThermalFrame(raw)
        assertEquals(200, f.image[5 * IMG_W + 7])
        // Every reading is 19200, so 19200 / 64 - 273.15 = 26.85 °C.
        assertEquals(26.85f, f.tempAt(0, 0), 0.01f)
        assertEquals(3 * IMG_W + 4, f.minIndex)
        assertEquals(100 * IMG_W + 9, f.maxIndex)
        assertEquals(18000 / 64f - 273.15f, f.min, 0.01f)
        // tempAt takes x then y, so (9, 100) is index 100 * IMG_W + 9.
        assertEquals(f.max, f.tempAt(9, 100), 0f)
        assertTrue(f.isPlausible)
    }

    @Test
    fun zeroReadingsAreImplausible() {
        assertFalse(ThermalFrame(raw).isPlausible)
    }
}
