// The host that the start (StartApp) and the tests run the app in: Robolectric, with the stand-in
// camera plugged in and the permission prompt answered as a user would.
package nl.quadalix.heatcam

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class AppHost {
    val app = RuntimeEnvironment.getApplication()
    val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private val controller = Robolectric.buildActivity(MainActivity::class.java, attached())
    val activity: MainActivity get() = controller.get()

    /** What Android starts the app with when the camera is plugged in. */
    private fun attached() = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, StandInCamera.device)

    /** Starts the app; a permission request then waits for [answer]. */
    fun launch(): AppHost {
        controller.setup()
        return this
    }

    fun plug() {
        StandInCamera.plugged = true
        shadowOf(usb).addOrUpdateUsbDevice(StandInCamera.device, false)
    }

    fun unplug() {
        StandInCamera.plugged = false
        shadowOf(usb).removeUsbDevice(StandInCamera.device)
    }

    /** Plugs the camera in again, which Android hands to the running app as a new intent. */
    fun replug() {
        plug()
        controller.newIntent(attached())
    }

    /** Answers the waiting permission request, if any, by sending the app's PendingIntent. */
    fun answer(granted: Boolean) {
        val (device, pi) = StandInUsbManager.request ?: return
        StandInUsbManager.request = null
        if (granted) usb.grantPermission(device)
        pi.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    /**
     * Runs the app for [ms] or until [done], granting permission when asked. Robolectric's clock,
     * which the camera's stall detection reads, moves in step with real time.
     */
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            answer(true)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
        }
        return false
    }

    fun <T : View> view(name: String): T = activity.findViewById(app.resources.getIdentifier(name, "id", app.packageName))!!

    fun click(name: String) = view<View>(name).performClick()

    /** The picture last shown. */
    fun picture(): Bitmap? = (view<ImageView>("thermal").drawable as? BitmapDrawable)?.bitmap

    /** Waits for the next picture and returns it. */
    fun nextPicture(): Bitmap {
        val before = picture()
        check(run(5000) { picture().let { it != null && it !== before } }) { "no new picture" }
        return picture()!!
    }

    /** Fills the open climate dialog (empty strings stay empty) and presses OK. */
    fun climate(inside: String, outside: String, humidity: String, threshold: String) {
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        val fields = mutableListOf<View>()
        fun collect(v: View) {
            if (v is EditText || v is Spinner) fields.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        listOf(inside, outside, humidity).forEachIndexed { i, s -> (fields[i] as EditText).setText(s) }
        val spinner = fields[3] as Spinner
        spinner.setSelection((0 until spinner.count).first { spinner.adapter.getItem(it) == "$threshold °C" })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run(100)
    }

    /** Touches the picture at view pixels x, y, moves by dx, dy, and lets go. */
    fun touch(x: Float, y: Float, dx: Float = 0f, dy: Float = 0f) {
        val v = view<View>("thermal")
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (k in 1..5) v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x + dx * k / 5, y + dy * k / 5, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }

    fun stall(failStarts: Int) =
        app.sendBroadcast(Intent("nl.quadalix.heatcam.DEBUG_STALL").putExtra("failStarts", failStarts))

    /** Closes the app, which stops the camera; once closed, it stays so. */
    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }
}
