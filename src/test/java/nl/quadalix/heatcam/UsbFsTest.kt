/*
 * Calls UsbFs.reset and clearHalt on a temp file's descriptor; the ioctls fail and return minus
 * the errno, -25 for ENOTTY.
 */
package nl.quadalix.heatcam

import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbFsTest {
    @Test
    fun ioctlsOnAFileThatIsNoUsbDeviceAnswerENOTTY() {
        val file = File.createTempFile("usbfs", null)
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use {
            assertEquals(-25, UsbFs.reset(it.fd))
            assertEquals(-25, UsbFs.clearHalt(it.fd, 0x81))
        }
    }
}
