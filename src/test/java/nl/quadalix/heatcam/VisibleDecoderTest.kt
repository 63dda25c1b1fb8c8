/*
 * Checks the visible camera's JPEG path. withDefaultHuffmanTables must put standard DHT segments
 * into a frame that lacks them without changing its input. VisibleDecoder must turn a frame into a
 * half-size photo and an edge layer, handed to its callback together with the frame.
 */
package nl.quadalix.heatcam

import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class VisibleDecoderTest {
    private fun pixels(jpeg: ByteArray) = ImageIO.read(ByteArrayInputStream(jpeg)).let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width) }

    @Test
    fun standardTablesArePutBackWhereTheFrameHasNone() {
        val original = StandInCamera.scenePhoto()
        val stripped = StandInCamera.withoutHuffmanTables(original)
        // A copy kept to show that patching leaves the input array unchanged.
        val received = stripped.copyOf()
        assertTrue(hasHuffmanTables(original))
        assertFalse(hasHuffmanTables(stripped))
        val patched = withDefaultHuffmanTables(stripped)
        assertTrue(hasHuffmanTables(patched))
        assertArrayEquals(received, stripped)
        // The pixels match exactly because the tables put back are the standard ones that ImageIO
        // wrote.
        assertArrayEquals(pixels(original), pixels(patched))
    }

    @Test
    fun submitGivesAHalfSizePhotoItsEdgesAndTheFrame() {
        val jpeg = StandInCamera.visibleFrame()
        val images = LinkedBlockingQueue<VisibleImage>()
        VisibleDecoder { images.put(it) }.submit(jpeg)
        // Decoding runs off this thread; the callback fills the queue, and poll waits up to 10 s
        // for it.
        val image = images.poll(10, TimeUnit.SECONDS)!!
        assertEquals(IMG_W, image.photo.width)
        assertEquals(IMG_H, image.photo.height)
        assertSame(jpeg, image.jpeg)
        val cold = StandInCamera.COLD
        // Edge alpha is high within two pixels of the cold patch's left border and zero in its
        // flat middle.
        assertTrue((cold.left - 2..cold.left + 1).maxOf { Color.alpha(image.edges.getPixel(it, cold.centerY())) } > 100)
        assertEquals(0, Color.alpha(image.edges.getPixel(cold.centerX(), cold.centerY())))
    }
}
