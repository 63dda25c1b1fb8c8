// Stand-in for the USB thermal camera (vendor 0x3474, product 0x42A1), which can't be had here: a
// UsbDevice with a UVC interface pair per stream, and a connection that answers as the camera does.
package nl.quadalix.heatcam

import android.graphics.Rect
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.roundToInt

object StandInCamera {
    /** Unplugged, the camera stops answering; the USB service's list is kept by StandInUsbManager. */
    @Volatile
    var plugged = true

    val device: UsbDevice by lazy {
        val config = UsbConfiguration(1, "standin", 0x80, 250)
        config.setInterfaces(arrayOf(
            UsbInterface(0, 0, "thermal control", UsbConstants.USB_CLASS_VIDEO, 1, 0),
            stream(1, 0x81), // thermal frames
            UsbInterface(2, 0, "visible control", UsbConstants.USB_CLASS_VIDEO, 1, 0),
            stream(3, 0x82), // visible MJPEG
        ))
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x3474, 0x42A1, 0xEF, 2, 1, "standin", "thermal camera",
            "1.0", arrayOf(config), "0", false, false, false, false, true).build(IUsbSerialReader.Default())
    }

    private fun stream(id: Int, address: Int) = UsbInterface(id, 0, "stream", UsbConstants.USB_CLASS_VIDEO, 2, 0).apply {
        setEndpoints(arrayOf(UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
    }

    /** Interface descriptors, each streaming one followed by its VS format and frame descriptors. */
    val descriptors = byteArrayOf(
        9, 4, 0, 0, 0, 14, 1, 0, 0,
        9, 4, 1, 0, 1, 14, 2, 0, 0, 4, 0x24, 4, 1, 4, 0x24, 5, 1,
        9, 4, 2, 0, 0, 14, 1, 0, 0,
        9, 4, 3, 0, 1, 14, 2, 0, 0, 4, 0x24, 6, 1, 4, 0x24, 7, 1,
    )

    /** Wall, cold patch and warm patch in °C, from the property standin.scene. */
    fun scene(): FloatArray = System.getProperty("standin.scene", "20,10,35").split(",").map { it.trim().toFloat() }.toFloatArray()

    /** Temperature of scene pixel x, y: the patches fade into the wall over their outer 6 pixels. */
    fun sceneTemp(scene: FloatArray, x: Int, y: Int): Float {
        fun weight(x0: Int, y0: Int, x1: Int, y1: Int) =
            ((minOf(x - x0, x1 - x, y - y0, y1 - y) + 1) / 6f).coerceIn(0f, 1f)
        val cold = weight(COLD.left, COLD.top, COLD.right, COLD.bottom)
        val warm = weight(WARM.left, WARM.top, WARM.right, WARM.bottom)
        return scene[0] + (scene[1] - scene[0]) * cold + (scene[2] - scene[0]) * warm
    }

    val COLD = Rect(20, 20, 90, 80)
    val WARM = Rect(150, 110, 230, 170)

    /** One thermal frame of FRAME_BYTES: preview bytes in rows 0..191, readings from row 194. */
    fun thermalFrame(scene: FloatArray): ByteArray {
        val raw = ByteArray(FRAME_BYTES)
        val lo = scene.min()
        val hi = scene.max()
        for (y in 0 until IMG_H) for (x in 0 until IMG_W) {
            val t = sceneTemp(scene, x, y)
            val i = y * IMG_W + x
            raw[i * 2] = ((t - lo) / (hi - lo) * 255).roundToInt().toByte()
            val units = ((t + 273.15f) * 64).roundToInt()
            raw[194 * IMG_W * 2 + i * 2] = units.toByte()
            raw[194 * IMG_W * 2 + i * 2 + 1] = (units shr 8).toByte()
        }
        return raw
    }

    /** A JPEG of the scene as the visible camera sees it, with its DHT segments taken out. */
    fun visibleFrame() = withoutHuffmanTables(scenePhoto())

    /** A JPEG of the scene, drawn; javax.imageio writes the standard Huffman tables. */
    fun scenePhoto(): ByteArray {
        val image = BufferedImage(IMG_W * 2, IMG_H * 2, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        fun fill(rgb: Int, r: Rect) {
            g.color = java.awt.Color(rgb)
            g.fillRect(r.left * 2, r.top * 2, r.width() * 2, r.height() * 2)
        }
        fill(0xE1D7BE, Rect(0, 0, IMG_W, IMG_H))
        fill(0x465A78, COLD)
        fill(0xFFFFFF, WARM)
        for (x in WARM.left until WARM.right step 8) fill(0x404040, Rect(x, WARM.top, x + 2, WARM.bottom))
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** A copy of [jpeg] without its DHT segments, as UVC cameras send frames. */
    fun withoutHuffmanTables(jpeg: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(jpeg, 0, 2)
        var i = 2
        while (i + 3 < jpeg.size && jpeg[i + 1] != 0xDA.toByte()) {
            val end = i + 2 + (((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF))
            if (jpeg[i + 1] != 0xC4.toByte()) out.write(jpeg, i, end - i)
            i = end
        }
        out.write(jpeg, i, jpeg.size - i)
        return out.toByteArray()
    }
}

/** The camera's side of an open connection: descriptors, probe and commit, and UVC payloads. */
class StandInConnection(device: UsbDevice) : UsbDeviceConnection(device) {
    /** A real file descriptor, so that UsbFs's ioctls run and answer an errno. */
    private val fd = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)
    private val streams = mapOf(
        0x81 to Stream(1, StandInCamera.thermalFrame(StandInCamera.scene())),
        0x82 to Stream(3, StandInCamera.visibleFrame()),
    )

    init {
        open.add(this)
    }

    private class Stream(val intf: Int, val frame: ByteArray) {
        @Volatile
        var committed = false
        var pos = 0
        var fid = 0
        var due = 0L
    }

    override fun getFileDescriptor() = fd.fd

    /**
     * Gives only interface and class-specific descriptors, with no device or configuration
     * descriptor, while Android's raw descriptors begin with the device descriptor.
     */
    override fun getRawDescriptors() = StandInCamera.descriptors

    /**
     * Ignores the interface and force and claims nothing: it returns true exactly while plugged,
     * where Android asks the kernel to claim that interface.
     */
    override fun claimInterface(intf: UsbInterface?, force: Boolean) = StandInCamera.plugged

    /**
     * Always returns true, while Android returns false when releasing fails.
     */
    override fun releaseInterface(intf: UsbInterface?) = true

    /**
     * Answers only probe GET_CUR, probe SET_CUR and commit SET_CUR on the interface given in
     * index. It returns -1 for anything else or for a length under 26. Otherwise it returns
     * min(length, 34), not the number of bytes really moved, as Android does.
     */
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        val s = streams.values.firstOrNull { it.intf == index }
        if (!StandInCamera.plugged || s == null || buffer == null || length < 26) return -1
        when {
            // GET_CUR of the probe: format 1, frame 1, 25 fps, the frame size and 16 KiB payloads.
            requestType == 0xA1 && request == 0x81 && value == 0x100 -> {
                buffer.fill(0, 0, length)
                buffer[2] = 1
                buffer[3] = 1
                putInt(buffer, 4, 400_000)
                putInt(buffer, 18, maxOf(s.frame.size, 1024))
                putInt(buffer, 22, PAYLOAD)
            }
            requestType == 0x21 && request == 1 && value == 0x100 -> Unit
            requestType == 0x21 && request == 1 && value == 0x200 -> synchronized(s) {
                s.pos = 0
                s.committed = true
            }
            else -> return -1
        }
        return minOf(length, 34)
    }

    /** One payload a call: a 12-byte header (FID toggling per frame, EOF on the last) and data. */
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int {
        val s = streams[endpoint?.address]
        if (!StandInCamera.plugged || s == null || buffer == null || !s.committed) {
            Thread.sleep(timeout.toLong())
            return -1
        }
        synchronized(s) {
            if (s.pos == 0) {
                val now = System.currentTimeMillis()
                if (s.due > now) Thread.sleep(s.due - now)
                s.due = maxOf(s.due + 40, now)
            }
            val n = minOf(minOf(length, PAYLOAD) - 12, s.frame.size - s.pos)
            val eof = s.pos + n == s.frame.size
            buffer.fill(0, 0, 12)
            buffer[0] = 12
            buffer[1] = (0x80 or s.fid or (if (eof) 2 else 0)).toByte()
            System.arraycopy(s.frame, s.pos, buffer, 12, n)
            s.pos += n
            if (eof) {
                s.pos = 0
                s.fid = s.fid xor 1
            }
            return n + 12
        }
    }

    /**
     * Skips UsbDeviceConnection.close; only the fd is closed and the entry removed from open.
     */
    override fun close() {
        open.remove(this)
        fd.close()
    }

    private fun putInt(a: ByteArray, off: Int, v: Int) {
        for (k in 0..3) a[off + k] = (v shr (8 * k)).toByte()
    }

    companion object {
        private const val PAYLOAD = 16 * 1024

        /** The connections that the app has opened and not closed. */
        val open: MutableSet<StandInConnection> = ConcurrentHashMap.newKeySet()
    }
}
