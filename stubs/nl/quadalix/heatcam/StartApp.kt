// The start: runs the app under Robolectric with the stand-in camera, then the steps given in
// -Dsteps, printing the Toasts and button labels and saving a screenshot under target/start/.
package nl.quadalix.heatcam

import android.graphics.Bitmap
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val host = AppHost()
    private var toastsShown = 0

    @Test
    fun start() {
        host.plug()
        host.launch()
        host.run(2000)
        show(0, "start")
        val steps = System.getProperty("steps", "").split(" ").filter { it.isNotBlank() }
        steps.forEachIndexed { i, step ->
            val (name, arg) = (step.split("=", limit = 2) + "").let { it[0] to it[1].split(",") }
            when (name) {
                "mode", "palette", "overlay", "rotate", "lock", "snap" -> host.click(name)
                "hold-mode" -> host.view<Button>("mode").performLongClick()
                "climate" -> host.climate(arg[0], arg[1], arg.getOrElse(2) { "" }, arg.getOrElse(3) { "1" })
                "tap" -> host.touch(arg[0].toFloat(), arg[1].toFloat())
                "drag" -> with(host.view<android.view.View>("thermal")) {
                    host.touch(width / 2f, height / 2f, arg[0].toFloat(), arg[1].toFloat())
                }
                "stall" -> host.stall(arg[0].toInt())
                "unplug" -> host.unplug()
                "plug" -> host.replug()
                "wait" -> host.run((arg[0].toFloat() * 1000).toLong())
                else -> println("unknown step: $step")
            }
            host.run(1000)
            show(i + 1, step)
        }
        host.close()
    }

    private fun show(n: Int, step: String) {
        println("== $n $step")
        shadowOf(host.app).shownToasts.drop(toastsShown).forEach {
            println("toast: " + ReflectionHelpers.getField<String>(shadowOf(it), "text"))
        }
        toastsShown = ShadowToast.shownToastCount()
        println("buttons: " + listOf("mode", "palette", "overlay", "rotate", "lock", "snap").joinToString(" | ") { host.view<Button>(it).text })
        val decor = host.activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(shot)
        decor.draw(canvas)
        // An open dialog has a window of its own: drawn centred on top, as Android shows it.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.translate((shot.width - it.width) / 2f, (shot.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/start/%02d-%s.png".format(n, step.replace(Regex("[^A-Za-z0-9=,.-]"), "_")))
        file.parentFile.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
