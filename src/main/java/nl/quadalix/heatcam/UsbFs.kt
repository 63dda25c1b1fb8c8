package nl.quadalix.heatcam

object UsbFs {
    init {
        // Runs on first access to UsbFs, before any external call can be made.
        System.loadLibrary("usbfs")
    }

    /** Resets the USB device. 0 on success. */
    external fun reset(fd: Int): Int

    /** Clears a halt on an endpoint. 0 on success. */
    external fun clearHalt(fd: Int, endpoint: Int): Int
}
