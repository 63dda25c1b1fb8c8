package nl.quadalix.heatcam

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Streams the thermal camera over USB and restarts the stream when it stalls.
 *
 * Recovery escalates one level per failed attempt and drops back to 0 as soon
 * as a frame comes through:
 *
 *   0, 1  clear the endpoint halt and re-commit the stream
 *   2     close and reopen the device
 *   3     reset the USB port, then reopen (only after the camera stopped answering)
 *
 * Past that the user is asked to unplug and replug the camera.
 */
class CameraController(
    private val usb: UsbManager,
    private val onFrame: (ThermalFrame) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onVisible: (ByteArray) -> Unit,
) {

    /**
     * All session changes run on this one thread, so start, stop and setVisibleWanted apply in
     * call order and never overlap.
     */
    private val control = Executors.newSingleThreadExecutor { Thread(it, "camera-control") }
    private var session: Session? = null

    @Volatile
    private var visibleWanted = false

    /** Start streaming [device]. Safe to call while already streaming. */
    fun start(device: UsbDevice) {
        control.execute {
            val current = session
            // A session whose worker has exited, for example after giving up, is ended and
            // replaced. A live one is kept.
            if (current != null && current.isAlive) return@execute
            session?.end()
            session = Session(device).also { it.begin() }
        }
    }

    fun stop() {
        control.execute {
            session?.end()
            session = null
        }
    }

    /** Turn the visible-light stream on or off; it only runs while the thermal stream is open. */
    fun setVisibleWanted(wanted: Boolean) {
        control.execute {
            visibleWanted = wanted
            session?.updateVisible()
        }
    }

    /** Debug aid: make the stream stall on purpose. */
    fun simulateStall(failStarts: Int) {
        session?.simulateStall(failStarts)
    }

    private inner class Session(private val device: UsbDevice) {

        @Volatile
        private var running = true

        @Volatile
        private var blackout = false

        @Volatile
        private var failStarts = 0

        private var stream: UvcStream? = null
        private var visible: VisibleReader? = null
        private var worker: Thread? = null

        val isAlive get() = worker?.isAlive == true

        fun simulateStall(n: Int) {
            failStarts = n
            blackout = true
        }

        fun begin() {
            onStatus("Starting camera…")
            worker = thread(name = "camera-stream") { run() }
        }

        fun end() {
            running = false
            // Waits at most 3 s for the worker; close() runs afterwards even if the worker is
            // still reading.
            worker?.join(3000)
            close()
        }

        /**
         * Synchronized because it is called both from the control thread and from the stream
         * worker in prepare().
         */
        fun updateVisible() = synchronized(this) {
            val conn = stream?.conn
            if (visibleWanted && running && conn != null) {
                // A reader whose thread exited after three failures is replaced by a new one.
                if (visible == null || visible?.isAlive != true) {
                    // Borrow the thermal stream's open connection.
                    visible = VisibleReader(device, conn).also { it.start() }
                }
            } else {
                stopVisible()
            }
        }

        private fun stopVisible() = synchronized(this) {
            visible?.stop()
            visible = null
        }

        private fun run() {
            var level = 0        // escalation step, see class doc
            var notAnswering = false
            while (running) {
                try {
                    prepare(level)
                    // Cleared once prepare succeeds, so level 3 runs only if the attempt just
                    // before it threw CameraUnresponsive.
                    notAnswering = false
                    // A pump that delivered any frame resets escalation to 0; one that delivered
                    // none escalates.
                    if (pump()) level = 0 else level++
                } catch (unresponsive: CameraUnresponsive) {
                    Log.w(TAG, "level $level: ${unresponsive.message}")
                    level++
                    Thread.sleep(500)
                    notAnswering = true
                } catch (e: CameraException) {
                    Log.w(TAG, "level $level failed: ${e.message}")
                    level++
                    Thread.sleep(500)
                } catch (e: Exception) {
                    Log.e(TAG, "unexpected error at level $level", e)
                    level++
                    Thread.sleep(500)
                }
                // stop() ends the loop here without posting a status message. What this attempt
                // opened after end() stopped waiting is closed here.
                if (!running) {
                    close()
                    return
                }
                if (!attached()) {
                    onStatus("Camera disconnected")
                    return
                }
                when {
                    // Level 0 here means frames arrived and then stopped.
                    level == 0 -> onStatus("Camera stalled, restarting…")
                    level <= 1 -> onStatus("Camera not sending images, restarting…")
                    level == 2 -> onStatus("Reconnecting camera…")
                    // The port reset is only tried when the camera stopped answering.
                    level == 3 && notAnswering -> onStatus("Camera not answering, resetting it…")
                    else -> {
                        onStatus("Camera not responding.\nUnplug it and plug it back in.")
                        return
                    }
                }
            }
        }

        private fun prepare(level: Int) {
            Log.i(TAG, "prepare level $level")
            // The visible reader borrows this connection, so it is stopped before a reopen or port
            // reset.
            if (level >= 2) stopVisible()
            if (level == 3) {
                // Give the device time to come back after the reset.
                stream?.resetPort()
                Thread.sleep(RESET_SETTLE_MS)
                reopen()
            } else if (level == 2 || stream == null) {
                reopen()
            }
            val st = stream ?: throw CameraException("Camera not open")
            var attempts = 0
            // clearHalt runs at most four times. The result of the last try is not checked, and
            // commit follows anyway.
            while (st.clearHalt() == EBUSY && ++attempts <= 3) {
                // Busy: wait and claim the interface again.
                Thread.sleep(1000)
                st.claim()
            }
            st.commit()
            updateVisible()
            // Each prepare uses up one simulated failure. Until none remain, blackout stays set
            // and pump discards every frame.
            if (failStarts > 0) {
                failStarts--
                Log.w(TAG, "simulating failed start")
            } else {
                blackout = false
            }
        }

        private fun reopen() {
            close()
            val conn = usb.openDevice(device) ?: throw CameraException("Could not open camera")
            // If claim fails, the connection is closed here, because stream was never assigned and
            // close() could not reach it.
            stream = try {
                UvcStream(device, conn, StreamKind.THERMAL).apply { claim() }
            } catch (e: Exception) {
                conn.close()
                throw e
            }
        }

        private fun close() {
            stopVisible()
            val st = stream ?: return
            // Cleared first, so a failing release still leaves the session closed; the connection
            // is closed either way.
            stream = null
            try {
                st.clearHalt()
                st.release()
            } catch (e: Exception) {
                Log.w(TAG, "close", e)
            }
            st.conn.close()
        }

        /** Whether the device is still in the USB device list. */
        private fun attached() = usb.deviceList.values.any { it.deviceName == device.deviceName }

        /** Read until the stream stalls or the session ends. Returns whether any frame came through. */
        private fun pump(): Boolean {
            val st = stream ?: return false
            val packet = ByteArray(maxOf(st.payloadSize, 16 * 1024))
            // A thermal frame is exactly this many bytes; finish() forwards only a buffer filled
            // to this length.
            val frame = ByteArray(FRAME_BYTES)
            var pos = 0
            // -1 means no payload header has been seen yet, so the first FID value does not end a
            // frame.
            var fid = -1
            var first = false
            val start = SystemClock.elapsedRealtime()
            // Counting from the start means a stream that never delivers a frame also stalls after
            // STALL_MS.
            var lastFrame = start

            fun finish() {
                if (pos == FRAME_BYTES) {
                    val f = ThermalFrame(frame)
                    // Blacked-out and implausible frames leave lastFrame unchanged, so they still
                    // lead to a stall.
                    if (!blackout) {
                        if (f.isPlausible) {
                            if (!first) {
                                first = true
                                Log.i(TAG, "first frame after ${SystemClock.elapsedRealtime() - start} ms")
                            }
                            lastFrame = SystemClock.elapsedRealtime()
                            onFrame(f)
                        } else {
                            Log.w(TAG, "dropped implausible frame: ${f.min}..${f.max}")
                        }
                    }
                }
                // Reset at every frame boundary, including after a dropped or overflowed (-1)
                // frame.
                pos = 0
            }

            while (running) {
                if (SystemClock.elapsedRealtime() - lastFrame > STALL_MS) {
                    Log.w(TAG, "stalled")
                    return first
                }
                val n = st.read(packet)
                if (n <= 0) continue
                val hdr = packet[0].toInt() and 0xff
                val info = if (n >= 2) packet[1].toInt() and 0xff else 0
                // A UVC payload header has a length of 2..12 and the end-of-header bit 0x80 set.
                // Anything else is taken as raw data.
                if (hdr in 2..12 && hdr <= n && info and 0x80 != 0) {
                    val thisFid = info and 1
                    // A toggled frame ID starts a new frame and closes the previous one, even
                    // without an end-of-frame bit.
                    if (fid != -1 && thisFid != fid) finish()
                    fid = thisFid
                    // Error bit: skip the rest of this frame.
                    if (info and 0x40 != 0) {
                        pos = -1
                        continue
                    }
                    // Example: n = 1024 and hdr = 12 appends 1012 bytes.
                    pos = appendTo(frame, pos, packet, hdr, n - hdr)
                    // End-of-frame bit.
                    if (info and 0x02 != 0) finish()
                } else {
                    pos = appendTo(frame, pos, packet, 0, n)
                }
            }
            return first
        }
    }

    /** The visible-light stream; after three failed attempts in a row it stays off. */
    private inner class VisibleReader(device: UsbDevice, conn: UsbDeviceConnection) {
        /**
         * Shares the thermal connection; stop() releases the interface but never closes the
         * connection.
         */
        private val stream = UvcStream(device, conn, StreamKind.VISIBLE)

        @Volatile
        private var running = true
        private var worker: Thread? = null

        val isAlive get() = worker?.isAlive == true

        fun start() {
            worker = thread(name = "camera-visible") { run() }
        }

        fun stop() {
            running = false
            worker?.join(2000)
            try {
                stream.release()
            } catch (e: Exception) {
                Log.w(TAG, "visible release", e)
            }
        }

        private fun run() {
            var failures = 0
            // failures counts consecutive attempts without a frame. After three, the thread exits
            // and updateVisible may start a new reader.
            while (running && failures < 3) {
                try {
                    stream.claim()
                    stream.clearHalt()
                    stream.commit()
                    Log.i(TAG, "visible: payload=${stream.payloadSize} maxFrame=${stream.maxFrameSize}")
                    val gotFrame = pump()
                    failures = if (gotFrame) 0 else failures + 1
                } catch (e: Exception) {
                    failures++
                    Log.w(TAG, "visible stream failed: ${e.message}")
                    Thread.sleep(1000)
                }
            }
            // Logged only when giving up, not after stop().
            if (running) Log.w(TAG, "visible stream given up")
        }

        /** Forward frames until the stream stalls. Returns whether any came through. */
        private fun pump(): Boolean {
            val packet = ByteArray(maxOf(stream.payloadSize, 16 * 1024))
            // Capped at 4,000,000 bytes; a larger frame overflows and appendTo drops it.
            val frame = ByteArray(minOf(stream.maxFrameSize, 4_000_000))
            var pos = 0
            var fid = -1
            var first = false
            var lastFrame = SystemClock.elapsedRealtime()

            fun finish() {
                // Forwards only data that starts with the JPEG start-of-image marker FF D8. A
                // skipped frame (pos -1) fails pos > 4.
                if (pos > 4 && frame[0] == 0xFF.toByte() && frame[1] == 0xD8.toByte()) {
                    if (!first) {
                        first = true
                        Log.i(TAG, "visible: first frame, $pos bytes")
                    }
                    lastFrame = SystemClock.elapsedRealtime()
                    // Copy out: the buffer is reused for the next frame.
                    onVisible(frame.copyOf(pos))
                }
                pos = 0
            }

            while (running) {
                if (SystemClock.elapsedRealtime() - lastFrame > STALL_MS) {
                    Log.w(TAG, "visible stalled")
                    return first
                }
                val n = stream.read(packet)
                if (n <= 0) continue
                val hdr = packet[0].toInt() and 0xff
                val info = if (n >= 2) packet[1].toInt() and 0xff else 0
                if (hdr in 2..12 && hdr <= n && info and 0x80 != 0) {
                    val thisFid = info and 1
                    if (fid != -1 && thisFid != fid) finish()
                    fid = thisFid
                    if (info and 0x40 != 0) {
                        pos = -1
                        continue
                    }
                    pos = appendTo(frame, pos, packet, hdr, n - hdr)
                    if (info and 0x02 != 0) finish()
                } else {
                    pos = appendTo(frame, pos, packet, 0, n)
                }
            }
            return first
        }
    }
}

internal const val TAG = "UvcCamera"
/**
 * No accepted frame for this long counts as a stall, in both readers.
 */
private const val STALL_MS = 3000L
/**
 * Wait after a port reset before reopening the device.
 */
private const val RESET_SETTLE_MS = 3500L

// 25 fps frame interval, in 100 ns units.
internal const val FRAME_INTERVAL_25FPS = 400_000

// UVC request codes and streaming control selectors.
internal const val SET_CUR = 1
internal const val GET_CUR = 0x81
/**
 * Selectors sit in the high byte of wValue: probe is 1, commit is 2.
 */
internal const val VS_PROBE = 0x100
internal const val VS_COMMIT = 0x200

/** Negative errno EBUSY. */
private const val EBUSY = -16

/** Timeout of a single read. */
internal const val READ_TIMEOUT_MS = 500

/**
 * Append [src][off..off+len) to [frame] at [pos], or refuse.
 *
 * Returns -1 when [pos] is negative (the current frame is being skipped) or
 * when the frame would not fit. The caller treats -1 as "drop everything
 * until the frame ends".
 */
internal fun appendTo(frame: ByteArray, pos: Int, src: ByteArray, off: Int, len: Int): Int {
    // Example: frame.size 100, pos 90 and len 20 returns -1 and copies nothing.
    if (pos < 0 || pos + len > frame.size) return -1
    System.arraycopy(src, off, frame, pos, len)
    return pos + len
}
