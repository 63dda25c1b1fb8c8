/*
 * Finds one video streaming interface, its format and frame indexes, and its bulk IN endpoint by
 * walking the raw configuration descriptors, then negotiates that format with UVC probe and commit
 * control requests. The constructor throws CameraException when no matching format and frame
 * descriptor pair is found. commit replaces payloadSize and maxFrameSize with the camera's answer;
 * until then they hold defaults based on FRAME_BYTES. clearHalt and resetPort pass the
 * connection's file descriptor to native calls.
 */
package nl.quadalix.heatcam

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.util.Log

/**
 * Negotiates and reads one UVC stream, either the thermal or the visible one.
 */
internal class UvcStream(
    val device: UsbDevice,
    val conn: UsbDeviceConnection,
    private val kind: StreamKind,
) {
    val intf: UsbInterface
    val ep: UsbEndpoint
    private val formatIndex: Int
    private val frameIndex: Int
    /**
     * Default of the frame size plus 12 bytes, kept if commit is never called or the camera
     * reports an out-of-range value.
     */
    var payloadSize = FRAME_BYTES + 12
        private set
    var maxFrameSize = FRAME_BYTES
        private set

    init {
        val s = findStream() ?: throw CameraException("${kind.name.lowercase()} stream not found on device")
        intf = s.first
        ep = s.second
        formatIndex = s.third.first
        frameIndex = s.third.second
    }

    @Throws(CameraException::class)
    fun claim() {
        for (i in 0 until device.interfaceCount) {
            val itf = device.getInterface(i)
            // Claims the streaming interface and the one numbered just below it, but only those of
            // video class.
            if (itf.interfaceClass == UsbConstants.USB_CLASS_VIDEO &&
                (itf.id == intf.id || itf.id == intf.id - 1)
            ) {
                // With force true, Android detaches any kernel driver bound to the interface
                // before claiming it.
                if (!conn.claimInterface(itf, true)) {
                    throw CameraException("Could not claim interface ${itf.id}")
                }
            }
        }
    }

    fun release() {
        for (i in 0 until device.interfaceCount) {
            val itf = device.getInterface(i)
            if (itf.id == intf.id || itf.id == intf.id - 1) conn.releaseInterface(itf)
        }
    }

    /** Clears a stalled endpoint without a port reset. */
    fun clearHalt(): Int {
        val rc = UsbFs.clearHalt(conn.fileDescriptor, ep.address)
        if (rc != 0) Log.w(TAG, "clearHalt failed: $rc")
        return rc
    }

    /** Full USB port reset. True on success. */
    fun resetPort(): Boolean {
        val rc = UsbFs.reset(conn.fileDescriptor)
        Log.i(TAG, "usb reset: $rc")
        return rc == 0
    }

    /** Probes and commits the format for this stream. Fails if the camera is unresponsive. */
    @Throws(CameraException::class)
    fun commit() {
        val probe = ByteArray(48)
        // 0xA1 is a class request from an interface to the host, and 26 bytes is the smallest UVC
        // probe block, so a shorter answer means no usable negotiation.
        val got = conn.controlTransfer(0xA1, GET_CUR, VS_PROBE, intf.id, probe, probe.size, 1000)
        if (got < 26) throw CameraUnresponsive("Camera did not answer (probe $got)")
        // req keeps the length the camera answered, so SET_CUR sends back the same size of block.
        val req = ByteArray(got)
        // In the probe block, byte 0 is bmHint, bytes 2 and 3 are the format and frame indexes,
        // and bytes 4 to 7 are the frame interval; the hint bit asks the camera to keep that
        // interval fixed.
        req[0] = 1
        req[2] = formatIndex.toByte()
        req[3] = frameIndex.toByte()
        putInt(req, 4, FRAME_INTERVAL_25FPS)
        // The order is: set the probe, read back what the camera negotiated into req, then commit
        // exactly those values.
        if (conn.controlTransfer(0x21, SET_CUR, VS_PROBE, intf.id, req, got, 1000) < 0 ||
            conn.controlTransfer(0xA1, GET_CUR, VS_PROBE, intf.id, req, got, 1000) < 0 ||
            conn.controlTransfer(0x21, SET_CUR, VS_COMMIT, intf.id, req, got, 1000) < 0
        ) {
            throw CameraException("Camera rejected stream settings")
        }
        // Offset 22 is the maximum payload transfer size and offset 18 the maximum video frame
        // size; a value outside the range falls back to a default.
        payloadSize = getInt(req, 22).takeIf { it in 512..4_000_000 } ?: (FRAME_BYTES + 12)
        maxFrameSize = getInt(req, 18).takeIf { it in 1024..16_000_000 } ?: 4_000_000
    }

    /** Reads into [buf]; returns the byte count, < 0 on error. */
    fun read(buf: ByteArray): Int = conn.bulkTransfer(ep, buf, buf.size, READ_TIMEOUT_MS)

    /** Returns (interface, endpoint, (formatIndex, frameIndex)) for this stream kind. */
    private fun findStream(): Triple<UsbInterface, UsbEndpoint, Pair<Int, Int>>? {
        val desc = conn.rawDescriptors ?: return null
        var subclass = -1
        var formatIdx = -1
        var streamItf = -1
        var i = 0
        // Each descriptor starts with its length and type, and a length below 2 stops the walk
        // because it could never advance i.
        while (i + 1 < desc.size) {
            val bLength = desc[i].toInt() and 0xFF
            if (bLength < 2) break
            val bType = desc[i + 1].toInt() and 0xFF
            // Type 4 is a standard interface descriptor; it sets the interface number and
            // subclass, and subclass 2 marks video streaming.
            if (bType == 4 && i + 6 < desc.size) {
                // INTERFACE: bInterfaceNumber, bInterfaceSubClass
                streamItf = desc[i + 2].toInt() and 0xFF
                subclass = desc[i + 6].toInt() and 0xFF
            } else if (bType == 0x24 && subclass == 2 && i + 3 < desc.size) {
                // Class-specific descriptor of a video streaming interface
                val sub = desc[i + 2].toInt() and 0xFF
                // The format index is remembered until a frame descriptor of the paired subtype
                // follows it.
                if (sub == kind.formatSubtype) {
                    formatIdx = desc[i + 3].toInt() and 0xFF
                } else if (sub == kind.frameSubtype && formatIdx > 0) {
                    val frameIdx = desc[i + 3].toInt() and 0xFF
                    // Picks the first interface with this number that has endpoints, which skips a
                    // setting that has none.
                    val itf = (0 until device.interfaceCount)
                        .map { device.getInterface(it) }
                        .firstOrNull { it.id == streamItf && it.endpointCount > 0 } ?: return null
                    val ep = (0 until itf.endpointCount)
                        .map { itf.getEndpoint(it) }
                        .firstOrNull { it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                        ?: return null
                    // Returns on the first matching frame descriptor, so that frame index is the
                    // one negotiated.
                    return Triple(itf, ep, formatIdx to frameIdx)
                }
            }
            i += bLength
        }
        return null
    }

    private fun putInt(a: ByteArray, off: Int, v: Int) {
        // Writes little-endian, low byte first.
        for (k in 0..3) a[off + k] = (v shr (8 * k)).toByte()
    }

    private fun getInt(a: ByteArray, off: Int): Int {
        var v = 0
        // Reads little-endian; for example, bytes 00 10 00 00 give 4096.
        for (k in 0..3) v = v or ((a[off + k].toInt() and 0xFF) shl (8 * k))
        return v
    }
}
