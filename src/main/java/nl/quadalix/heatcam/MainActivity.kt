/*
 * Finds the camera by its USB ids, gets permission and drives a CameraController, whose frames and
 * messages are posted to the UI thread while visible photos go to a decoder. Each frame is stored,
 * and render() redraws the whole picture from it and the current settings: palette colours, the
 * optional photo placed by align, climate flags, and the min, max and tapped-spot marks. Buttons
 * cycle mode, palette and overlay, toggle rotation and lock, and save, and every click re-renders.
 * Touch either picks a spot or, while a photo is shown and the layout is unlocked, drags and
 * pinches the photo into line. The climate dialog supplies the temperatures the flag modes need.
 */
package nl.quadalix.heatcam

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The permission request's answer is broadcast with this action, and permissionReceiver listens
 * for it.
 */
private const val ACTION_PERMISSION = "nl.quadalix.heatcam.USB_PERMISSION"

/**
 * This broadcast makes the controller simulate a stall, for testing recovery.
 */
private const val ACTION_DEBUG_STALL = "nl.quadalix.heatcam.DEBUG_STALL"

/**
 * connect() uses the first attached device that matches both ids.
 */
private const val VENDOR_ID = 0x3474
private const val PRODUCT_ID = 0x42A1

/**
 * Offsets in °C above outdoor that flag a pixel in OUTSIDE mode. The climate dialog's spinner
 * lists them in this order and picks one by index.
 */
private val THRESHOLDS = listOf(1.0f, 2.0f, 3.0f, 5.0f)

/**
 * Drops a zero fraction for labels: 1.0 gives "1", 2.5 gives "2.5", and MIN_DELTA gives "5".
 */
private fun thresholdLabel(t: Float) = if (t % 1f == 0f) t.toInt().toString() else t.toString()

/** The thermal picture is drawn at this many screen pixels per camera pixel. */
private const val SCALE = 3
/**
 * ORANGE marks warning pixels in the INSIDE and MOULD flags, and BLUE marks pixels below the dew
 * point.
 */
private const val ORANGE = 0xFFFF8C00.toInt()
private const val BLUE = 0xFF2080FF.toInt()

/**
 * The screen: shows the thermal camera through the chosen palette, with readings, flags and the
 * visible camera's photo, and saves snapshots.
 */
class MainActivity : Activity() {
    private lateinit var usb: UsbManager
    private lateinit var camera: CameraController
    private lateinit var thermal: ImageView
    // IMAGE colours the preview bytes and TEMP colours temperatures; the other modes add climate
    // flags. Every mode except IMAGE marks min, max and the tapped spot.
    private var mode = Mode.IMAGE
    private var palette = Palettes.all[0]
    private var overlay = Overlay.THERMAL
    // Turns the picture by 180°, and render, mark and touch all account for it.
    private var rotated = false
    // While locked, touches pick spots instead of moving the photo.
    private var locked = false
    // Places the photo in fractions of the picture: centred and full width until it is dragged or
    // pinched.
    private var align = Align(0.5f, 0.5f, 1f)
    // Stays null until the dialog's first valid OK, and no flags are drawn without it.
    private var climate: Climate? = null
    private var threshold = THRESHOLDS[0]
    /** The tapped image pixel, x to y. */
    private var spot: Pair<Int, Int>? = null
    // Holds the last thermal frame, so a setting change can re-render without waiting for a new
    // one.
    private var frame: ThermalFrame? = null
    @Volatile
    private var visible: VisibleImage? = null
    /** The picture as last shown, and the photo in it. */
    private var shown: Bitmap? = null
    private var shownPhoto: VisibleImage? = null
    // Holds the previous pointer position during a one-finger drag, and the next move takes its
    // delta from it.
    private var last: PointF? = null
    /** Marks and their temperatures: white, with a dark shadow so they show on any colour. */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 24f
        strokeWidth = 3f
        setShadowLayer(3f, 0f, 0f, Color.BLACK)
    }
    // VisibleDecoder's callback stores its result here, and render() reads whichever result is
    // latest.
    private val decoder = VisibleDecoder { visible = it }

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Starts the camera only when permission was granted and the broadcast carries the
            // device.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                camera.start(device)
            } else {
                toast("USB permission denied")
            }
        }
    }

    // failStarts n makes the controller drop frames through n restarts, and the restart after
    // those clears the blackout.
    private val stallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            camera.simulateStall(intent.getIntExtra("failStarts", 0))
    }

    // Built on first touch. Each scale step multiplies the photo width, so factor 1.1 turns width
    // 1 into 1.1.
    private val pinch by lazy {
        ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                align = align.copy(width = align.width * detector.scaleFactor)
                render()
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        usb = getSystemService(USB_SERVICE) as UsbManager
        // The controller calls back from its own threads: frames and status hop to the UI thread,
        // while photos go straight to the decoder.
        camera = CameraController(
            usb,
            onFrame = { runOnUiThread { frame = it; render() } },
            onStatus = { runOnUiThread { toast(it) } },
            onVisible = decoder::submit,
        )
        // Both receivers are unregistered in onDestroy, so they live as long as the activity.
        registerReceiver(permissionReceiver, IntentFilter(ACTION_PERMISSION), RECEIVER_NOT_EXPORTED)
        registerReceiver(stallReceiver, IntentFilter(ACTION_DEBUG_STALL), RECEIVER_EXPORTED)
        thermal = findViewById(R.id.thermal)!!
        thermal.setOnTouchListener { _, e -> touch(e); true }

        button(R.id.mode) {
            // Moves to the next mode and wraps: MOULD is last, so (4 + 1) % 5 gives IMAGE.
            mode = Mode.values().let { it[(mode.ordinal + 1) % it.size] }
            // Entering a flag mode asks for the climate if none is set, and otherwise warns about
            // what the climate lacks.
            if (mode.flags) if (climate == null) askClimate() else checkClimate()
            mode.label
        }.apply {
            text = mode.label
            // A long press opens the climate dialog in any mode.
            setOnLongClickListener { askClimate(); true }
        }
        button(R.id.palette) {
            palette = Palettes.all[(Palettes.all.indexOf(palette) + 1) % Palettes.all.size]
            palette.name
        }.text = palette.name
        button(R.id.overlay) {
            overlay = Overlay.values().let { it[(overlay.ordinal + 1) % it.size] }
            // Any overlay except THERMAL asks the controller for the visible stream.
            camera.setVisibleWanted(overlay != Overlay.THERMAL)
            overlay.label
        }.text = overlay.label
        // Rotate and snap return null, so their labels stay.
        button(R.id.rotate) { rotated = !rotated; null }
        button(R.id.lock) { locked = !locked; if (locked) "Unlock" else "Lock" }
        button(R.id.snap) { snap(); null }
    }

    /** Sets up a control: [click] changes the state and returns the new label, or null to keep it. */
    private fun button(id: Int, click: () -> String?): Button {
        val b = findViewById<Button>(id)!!
        // Every click re-renders, whether or not the label changed.
        b.setOnClickListener { click()?.let { b.text = it }; render() }
        return b
    }

    override fun onStart() {
        super.onStart()
        // start() returns at once while a session's worker thread is alive, so onStart and
        // onNewIntent can both call connect().
        connect()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        connect()
    }

    override fun onStop() {
        // Ends the session, and onStart connects again.
        camera.stop()
        super.onStop()
    }

    override fun onDestroy() {
        unregisterReceiver(permissionReceiver)
        unregisterReceiver(stallReceiver)
        super.onDestroy()
    }

    private fun connect() {
        val device = usb.deviceList.values.firstOrNull { it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID }
        if (device == null) {
            toast("Connect the camera")
        } else if (usb.hasPermission(device)) {
            camera.start(device)
        } else {
            // The intent is limited to this package, so only this app's receiver gets the answer.
            val intent = Intent(ACTION_PERMISSION).setPackage(packageName)
            usb.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE))
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Draws the last frame as the current settings say and shows it. */
    private fun render() {
        // Nothing is drawn until the first frame arrives.
        val f = frame ?: return
        val w = IMG_W * SCALE
        val h = IMG_H * SCALE
        // A fresh bitmap is made on each call, so the one kept in shown for snap() is not changed
        // by later renders.
        val picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        val full = Rect(0, 0, w, h)
        // The photo is used only when the overlay asks for one and a decoded photo exists.
        val photo = visible.takeIf { overlay != Overlay.THERMAL }
        canvas.save()
        // Everything up to restore() is turned 180° about the centre; the marks are drawn after it
        // and place themselves.
        if (rotated) canvas.rotate(180f, w / 2f, h / 2f)
        // Lazy, so when the CAMERA overlay shows only the photo, the frame is never coloured.
        val heat by lazy { colour(f) }
        val smooth = Paint(Paint.FILTER_BITMAP_FLAG)
        if (photo == null) {
            canvas.drawBitmap(heat, null, full, smooth)
        } else {
            // The photo keeps its aspect ratio: its width is align.width of the picture, its
            // height follows, and it is centred on (cx, cy) in picture fractions.
            val pw = align.width * w
            val ph = pw * photo.photo.height / photo.photo.width
            val place = RectF(align.cx * w - pw / 2, align.cy * h - ph / 2, align.cx * w + pw / 2, align.cy * h + ph / 2)
            when (overlay) {
                // The photo's edges are drawn over the full heat picture.
                Overlay.EDGES -> {
                    canvas.drawBitmap(heat, null, full, smooth)
                    canvas.drawBitmap(photo.edges, null, place, smooth)
                }
                // The photo lies underneath, with the heat over it at alpha 128, about half
                // opaque.
                Overlay.BLEND -> {
                    canvas.drawBitmap(photo.photo, null, place, smooth)
                    canvas.drawBitmap(heat, null, full, Paint(smooth).apply { alpha = 128 })
                }
                else -> canvas.drawBitmap(photo.photo, null, place, smooth)
            }
        }
        // The flags cover the whole picture, and their transparent pixels leave the colours
        // visible.
        flags(f)?.let { canvas.drawBitmap(it, null, full, null) }
        canvas.restore()
        if (mode != Mode.IMAGE) {
            // The flat index splits into column index % IMG_W and row index / IMG_W.
            mark(canvas, f.minIndex % IMG_W, f.minIndex / IMG_W, f.min)
            mark(canvas, f.maxIndex % IMG_W, f.maxIndex / IMG_W, f.max)
            spot?.let { (x, y) -> mark(canvas, x, y, f.tempAt(x, y)) }
        }
        thermal.setImageBitmap(picture)
        shown = picture
        // Kept so that snap() saves exactly what is on screen, together with the photo shown in
        // it.
        shownPhoto = photo
    }

    /** IMAGE colours the preview bytes; other modes the temperatures, min to max. */
    private fun colour(f: ThermalFrame): Bitmap {
        // A flat frame has span 0, so 1 is used instead to avoid dividing by zero, and every pixel
        // gets index 0.
        val span = (f.max - f.min).takeIf { it > 0f } ?: 1f
        val px = IntArray(IMG_W * IMG_H) {
            // Outside IMAGE, min..max is stretched over 0..255: with min 18 and max 22, a 20 °C
            // pixel gives index 127.
            palette.lut[if (mode == Mode.IMAGE) f.image[it] else ((f.temps[it] - f.min) / span * 255).toInt().coerceIn(0, 255)]
        }
        return Bitmap.createBitmap(px, IMG_W, IMG_H, Bitmap.Config.ARGB_8888)
    }

    /** The flags of the current mode, or null where the mode has none or the climate is not enough. */
    private fun flags(f: ThermalFrame): Bitmap? {
        // Gives no flags when there is no climate, when the mode has no flags, when inside is less
        // than MIN_DELTA warmer than outside for INSIDE or OUTSIDE, or when MOULD has no humidity.
        val c = climate ?: return null
        val critical = c.criticalTemps()
        if (!mode.flags || (mode.inspect && c.indoor - c.outdoor < MIN_DELTA) || (mode == Mode.MOULD && critical == null)) {
            return null
        }
        val px = IntArray(IMG_W * IMG_H) {
            val t = f.temps[it]
            // In MOULD, critical is non-null because of the check above. Its first value, the 80%
            // humidity temperature, lies above its second, the dew point, so pixels colder than
            // the dew point turn blue and pixels between the two turn orange.
            when (mode) {
                Mode.INSIDE -> {
                    // This is the share of the indoor-outdoor difference that the surface keeps,
                    // and the check above makes the divisor at least MIN_DELTA.
                    val factor = (t - c.outdoor) / (c.indoor - c.outdoor)
                    // Opacity rises from 0 at F_WARN to full at F_FLOOR, and the flag is red below
                    // F_LIMIT. With indoor 20 and outdoor 0: 12 °C gives factor 0.6, alpha 127 and
                    // red; 13 °C gives 0.65, about a third opaque and orange; 16 °C gives 0.8 and
                    // stays transparent.
                    val strength = ((F_WARN - factor) / (F_WARN - F_FLOOR)).coerceIn(0f, 1f)
                    ((if (factor < F_LIMIT) Color.RED else ORANGE) and 0xFFFFFF) or ((strength * 255).toInt() shl 24)
                }
                // With outdoor 5 and threshold 2, pixels at 7 °C or more turn red and the rest
                // stay transparent.
                Mode.OUTSIDE -> if (t - c.outdoor >= threshold) Color.RED else 0
                else -> if (t < critical!!.second) BLUE else if (t < critical.first) ORANGE else 0
            }
        }
        return Bitmap.createBitmap(px, IMG_W, IMG_H, Bitmap.Config.ARGB_8888)
    }

    /** Marks image pixel x, y with temperature t, the text upright. */
    private fun mark(canvas: Canvas, x: Int, y: Int, t: Float) {
        // Finds the centre of the camera pixel in picture pixels: x 10 gives 31.5 at SCALE 3.
        var px = (x + 0.5f) * SCALE
        var py = (y + 0.5f) * SCALE
        if (rotated) {
            // Mirrored by hand because marks are drawn after the canvas rotation has been undone.
            px = canvas.width - px
            py = canvas.height - py
        }
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(px, py, 8f, paint)
        paint.style = Paint.Style.FILL
        val text = String.format(Locale.US, "%.1f °C", t)
        // Right of the mark, or left of it where the text would leave the picture.
        val width = paint.measureText(text)
        val tx = if (px + 12f + width > canvas.width) px - 12f - width else px + 12f
        // The baseline sits above the mark but never nearer the top than the text height, so the
        // text stays inside the picture.
        canvas.drawText(text, tx, (py - 12f).coerceAtLeast(paint.textSize), paint)
    }

    private fun touch(e: MotionEvent) {
        // Taps pick a spot whenever no photo is shown or the layout is locked; otherwise touches
        // move the photo.
        if (locked || overlay == Overlay.THERMAL) {
            if (e.actionMasked == MotionEvent.ACTION_UP) {
                val p = floatArrayOf(e.x, e.y)
                // The inverted image matrix takes view coordinates to bitmap pixels; then the
                // rotation is undone and SCALE is divided out.
                Matrix().also { thermal.imageMatrix.invert(it) }.mapPoints(p)
                if (rotated) {
                    p[0] = IMG_W * SCALE - p[0]
                    p[1] = IMG_H * SCALE - p[1]
                }
                spot = (p[0] / SCALE).toInt() to (p[1] / SCALE).toInt()
                render()
            }
            return
        }
        // Every touch feeds the pinch detector.
        pinch.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> last = PointF(e.x, e.y)
            // Only one-finger moves drag, so a pinch does not also shift the photo.
            MotionEvent.ACTION_MOVE -> if (e.pointerCount == 1) {
                last?.let {
                    // View pixels to fractions of the picture, turned with it.
                    val scale = FloatArray(9).also { v -> thermal.imageMatrix.getValues(v) }[Matrix.MSCALE_X]
                    // A turned picture moves opposite to the finger, so the delta is negated.
                    val sign = if (rotated) -1 else 1
                    align = align.copy(
                        cx = align.cx + sign * (e.x - it.x) / (scale * IMG_W * SCALE),
                        cy = align.cy + sign * (e.y - it.y) / (scale * IMG_H * SCALE),
                    )
                    render()
                }
                last = PointF(e.x, e.y)
            }
            else -> last = null
        }
    }

    /** The climate dialog: inside and outside °C, humidity % (may stay empty) and the threshold. */
    private fun askClimate() {
        fun field(hint: String) = EditText(this).apply {
            this.hint = hint
            // Signed decimals, so outdoor can be below zero.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        val inside = field("Inside °C")
        val outside = field("Outside °C")
        val humidity = field("Humidity %")
        val thresholds = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, THRESHOLDS.map { thresholdLabel(it) + " °C" })
            // The spinner opens on the threshold in use.
            setSelection(THRESHOLDS.indexOf(threshold))
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(inside, outside, humidity, thresholds).forEach(::addView)
        }
        AlertDialog.Builder(this)
            .setTitle("Climate")
            .setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val indoor = inside.text.toString().toFloatOrNull()
                val outdoor = outside.text.toString().toFloatOrNull()
                // Both temperatures are required, and if either is missing nothing changes. Empty
                // or unreadable humidity becomes null, which turns off the MOULD flags.
                if (indoor == null || outdoor == null) {
                    toast("Enter inside and outside temperatures")
                } else {
                    climate = Climate(indoor, outdoor, humidity.text.toString().toFloatOrNull())
                    // The spinner's position indexes THRESHOLDS directly, because the spinner
                    // lists them in the same order.
                    threshold = THRESHOLDS[thresholds.selectedItemPosition]
                    checkClimate()
                    render()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Says what the climate lacks for the current mode's flags. */
    private fun checkClimate() {
        val c = climate ?: return
        // Only a lack that blocks the current mode is reported, and IMAGE and TEMP never get a
        // warning.
        if (mode.inspect && c.indoor - c.outdoor < MIN_DELTA) {
            toast("Inside must be at least ${thresholdLabel(MIN_DELTA)} °C warmer than outside")
        } else if (mode == Mode.MOULD && c.humidity == null) {
            toast("Enter the humidity")
        }
    }

    /** Saves the picture as shown, and the photo's jpeg when one is shown. */
    private fun snap() {
        // There is nothing to save before the first render.
        val picture = shown ?: return toast("No image to save")
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Both files share a per-second timestamp name, so the png and jpg of one snapshot pair
        // up.
        val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        File(dir, "$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The jpg is written only when a photo was part of the shown picture.
        shownPhoto?.let { File(dir, "$name.jpg").writeBytes(it.jpeg) }
        toast("Saved $name")
    }
}
