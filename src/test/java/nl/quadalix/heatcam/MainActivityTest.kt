/*
 * Drives MainActivity end to end under Robolectric through AppHost, with StandInCamera as the only
 * USB device, and checks the shown picture pixel by pixel. Tests start the app, press buttons by
 * their view id name, fill the climate dialog and touch the picture, then take each new bitmap
 * from nextPicture. close runs after every test. The picture is the image scaled three times, so
 * at reads the centre of an image pixel's 3 x 3 block.
 */
package nl.quadalix.heatcam

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast.showedToast
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()
    /**
     * Centre of the cold patch, (55, 50), where the fade weight is 1. wall, (128, 100), lies
     * outside both patches.
     */
    private val cold = StandInCamera.COLD.centerX() to StandInCamera.COLD.centerY()
    private val wall = 128 to 100
    private val orange = 0xFFFF8C00.toInt()

    @After
    fun close() = host.close()

    private fun started(): Bitmap {
        host.plug()
        host.launch()
        return host.nextPicture()
    }

    /** The picture's pixel in the middle of image pixel p. */
    private fun Bitmap.at(p: Pair<Int, Int>) = getPixel(p.first * 3 + 1, p.second * 3 + 1)

    private fun label(name: String) = host.view<Button>(name).text.toString()

    private fun climate(vararg values: String) {
        host.view<Button>("mode").performLongClick()
        // Long-pressing mode opens the climate dialog, which takes inside, outside, humidity and
        // threshold in that order.
        host.climate(values[0], values[1], values[2], values[3])
    }

    private fun near(expected: Int, actual: Int) =
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) < 12 }

    private fun white(c: Int) = Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200

    @Test
    fun framesShowThroughThePalette() {
        val picture = started()
        assertTrue(showedToast("Starting camera…"))
        assertEquals(IMG_W * 3, picture.width)
        // With the default scene 20,10,35 the cold patch is the minimum, so its preview byte is 0.
        // The wall gets (20 - 10) / (35 - 10) * 255 = 102.
        assertEquals(Palettes.all[0].lut[0], picture.at(cold))
        assertEquals(Palettes.all[0].lut[102], picture.at(wall))
    }

    @Test
    fun connectAsksPermissionAndFollowsThePlug() {
        host.launch()
        assertTrue(showedToast("Connect the camera"))
        host.replug()
        // The request is refused before run, because run's loop grants any waiting request.
        host.answer(false)
        host.run(200)
        assertTrue(showedToast("USB permission denied"))
        host.replug()
        host.nextPicture()
        host.unplug()
        assertTrue(host.run(8000) { showedToast("Camera disconnected") })
        host.replug()
        host.nextPicture()
    }

    @Test
    fun buttonsCycleTheirLabelsAndThePicture() {
        started()
        host.click("mode")
        host.click("palette")
        assertEquals("Temp", label("mode"))
        assertEquals("Rainbow", label("palette"))
        val temp = host.nextPicture()
        assertEquals(Palettes.all[1].lut[0], temp.at(cold))
        host.click("rotate")
        val turned = host.nextPicture()
        // Rotate turns the picture half a turn, so image pixel (x, y) goes to (IMG_W - 1 - x,
        // IMG_H - 1 - y).
        assertEquals(temp.at(cold), turned.at(IMG_W - 1 - cold.first to IMG_H - 1 - cold.second))
        assertNotEquals(temp.at(cold), turned.at(cold))
        host.click("overlay")
        assertEquals("Edges", label("overlay"))
        host.click("lock")
        assertEquals("Unlock", label("lock"))
        host.click("lock")
        assertEquals("Lock", label("lock"))
    }

    @Test
    fun readingsMarkMinMaxAndTheTappedSpot() {
        // Built from the same bytes that StandInConnection sends, so minIndex and maxIndex are the
        // spots the app should mark.
        val frame = ThermalFrame(StandInCamera.thermalFrame(StandInCamera.scene()))
        // Picture pixel 8 to the right of image pixel i's centre, where the ring around a marked
        // spot is looked for.
        fun ring(b: Bitmap, i: Int) = b.getPixel(((i % IMG_W + 0.5f) * 3 + 8).toInt(), ((i / IMG_W + 0.5f) * 3).toInt())
        assertTrue(!white(ring(started(), frame.minIndex)))
        host.click("mode")
        val temp = host.nextPicture()
        assertTrue(white(ring(temp, frame.minIndex)) && white(ring(temp, frame.maxIndex)))
        // The wall pixel's centre in picture pixels, mapped through the ImageView's matrix into
        // the view coordinates that a touch uses.
        val at = floatArrayOf((wall.first + 0.5f) * 3, (wall.second + 0.5f) * 3)
        host.view<ImageView>("thermal").imageMatrix.mapPoints(at)
        host.touch(at[0], at[1])
        assertTrue(white(ring(host.nextPicture(), wall.second * IMG_W + wall.first)))
    }

    @Test
    fun insideFlagsBelowTheTemperatureFactor() {
        started()
        host.click("mode")
        val temp = host.nextPicture()
        host.click("mode")
        // Fills the dialog that a mode click opened; an empty inside field is refused.
        host.climate("", "5", "", "1")
        assertTrue(showedToast("Enter inside and outside temperatures"))
        // Inside 20 and outside 18 are only 2 °C apart, so this climate is refused and the cold
        // pixel keeps its temp colour.
        climate("20", "18", "", "1")
        assertTrue(showedToast("Inside must be at least 5 °C warmer than outside"))
        assertEquals(temp.at(cold), host.nextPicture().at(cold))
        // With the default scene, the cold patch's factor is (10 - 5) / (20 - 5) = 0.33, which
        // gives full red. The wall's factor is (20 - 5) / (20 - 5) = 1, so it keeps its temp
        // colour.
        climate("20", "5", "", "1")
        val flagged = host.nextPicture()
        assertEquals(Color.RED, flagged.at(cold))
        assertEquals(temp.at(wall), flagged.at(wall))
        // Factor (10 + 10) / 30 lies between F_LIMIT and F_WARN: orange, at a quarter strength.
        climate("20", "-10", "", "1")
        assertTrue(near(Color.rgb(70, 38, 0), host.nextPicture().at(cold)))
    }

    @Test
    fun outsideAndMouldFlags() {
        started()
        host.click("mode")
        host.click("mode")
        // Inside 22 and outside 17 are exactly 5 °C apart, the least difference that is accepted.
        host.climate("22", "17", "", "5")
        host.click("mode")
        val outside = host.nextPicture()
        assertEquals(Color.RED, outside.at(StandInCamera.WARM.centerX() to StandInCamera.WARM.centerY()))
        assertNotEquals(Color.RED, outside.at(wall))
        host.click("mode")
        assertTrue(showedToast("Enter the humidity"))
        assertNotEquals(orange, host.nextPicture().at(cold))
        climate("20", "12", "50", "5")
        val mould = host.nextPicture()
        assertEquals(orange, mould.at(cold))
        assertNotEquals(orange, mould.at(wall))
        climate("20", "12", "60", "5")
        assertEquals(0xFF2080FF.toInt(), host.nextPicture().at(cold))
    }

    @Test
    fun photoOverlaysAndTheirAlignment() {
        val thermal = started()
        val beige = Color.rgb(0xE1, 0xD7, 0xBE)
        host.click("overlay")
        // Edges appear once the photo is decoded, changing the pixel on the cold patch's left
        // border within 5 s.
        assertTrue(host.run(5000) { host.picture()!!.at(StandInCamera.COLD.left to cold.second) != thermal.at(StandInCamera.COLD.left to cold.second) })
        host.click("overlay")
        val blend = host.nextPicture().at(wall)
        // The blend is half photo and half thermal: per channel, the mean of the photo's beige
        // wall and the thermal wall pixel.
        assertTrue(near(Color.rgb((Color.red(beige) + Color.red(thermal.at(wall))) / 2, (Color.green(beige) + Color.green(thermal.at(wall))) / 2, (Color.blue(beige) + Color.blue(thermal.at(wall))) / 2), blend))
        host.click("overlay")
        val beside = 100 to cold.second
        assertTrue(near(beige, host.nextPicture().at(beside)))
        val scale = FloatArray(9).also { host.view<ImageView>("thermal").imageMatrix.getValues(it) }[Matrix.MSCALE_X]
        // The drag covers 32 image pixels, which is 32 * 3 * the matrix scale in view units. The
        // photo's cold patch moves from 20..90 to 52..122 and so covers x 100.
        host.touch(160f, 200f, 32 * 3 * scale, 0f)
        assertTrue(near(0xFF465A78.toInt(), host.nextPicture().at(beside)))
        host.click("lock")
        host.touch(160f, 200f, 32 * 3 * scale, 0f)
        assertTrue(near(0xFF465A78.toInt(), host.nextPicture().at(beside)))
    }

    @Test
    fun snapSavesThePictureAndThePhoto() {
        host.plug()
        host.launch()
        host.click("snap")
        assertTrue(showedToast("No image to save"))
        host.nextPicture()
        repeat(3) { host.click("overlay") }
        host.run(2000)
        host.click("snap")
        val files = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.sortedBy { it.name }
        // Sorted by name, the jpg comes first; it must match the visible frame byte for byte,
        // still without Huffman tables.
        assertEquals(listOf("jpg", "png"), files.map { it.extension })
        assertTrue(showedToast("Saved " + files[0].nameWithoutExtension))
        assertArrayEquals(StandInCamera.visibleFrame(), files[0].readBytes())
        assertEquals(IMG_W * 3, android.graphics.BitmapFactory.decodeFile(files[1].path).width)
    }

    @Test
    fun stallRestartsTheStream() {
        started()
        host.stall(1)
        assertTrue(host.run(10000) { showedToast("Camera not sending images, restarting…") })
        assertTrue(showedToast("Camera stalled, restarting…"))
        host.nextPicture()
    }

    @Test
    fun closingDuringThePortResetLeavesNoConnectionOpen() {
        started()
        StandInCamera.plugged = false // still in the device list, but no longer answering
        // Every claim and transfer now fails, which leads the app to reset the port, as the toast
        // shows.
        assertTrue(host.run(10000) { showedToast("Camera not answering, resetting it…") })
        host.close()
        StandInCamera.plugged = true
        Thread.sleep(4000) // past the wait after the reset, when the worker opens the camera again
        // Every connection opened, including one the worker opens after the reset wait, must be
        // closed by now.
        assertEquals(emptySet<StandInConnection>(), StandInConnection.open)
    }
}
