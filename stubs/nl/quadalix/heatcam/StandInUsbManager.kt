// Stand-in for Android's USB service, whose openDevice Robolectric lacks: opens the stand-in camera,
// and keeps the app's permission request, as Android's prompt would, for the start to answer.
package nl.quadalix.heatcam

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {

    /**
     * Opens any device while plugged, with none of Android's permission checks, which throw
     * SecurityException for a device the app may not use.
     */
    @Implementation
    override fun openDevice(device: UsbDevice?): UsbDeviceConnection? =
        if (StandInCamera.plugged && device != null) StandInConnection(device) else null

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        request = device to pi
    }

    companion object {
        /** The permission request that waits for an answer. */
        @Volatile
        var request: Pair<UsbDevice, PendingIntent>? = null

        @Resetter
        @JvmStatic
        fun resetStandIn() {
            ShadowUsbManager.reset()
            request = null
        }
    }
}
