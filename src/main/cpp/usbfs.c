/* JNI side of nl.quadalix.heatcam.UsbFs: usbfs ioctls on a USB device's file descriptor. */
#include <errno.h>
#include <jni.h>
#include <linux/usbdevice_fs.h>
#include <sys/ioctl.h>

/* Resets the USB device. 0 on success, else the negative errno. */
JNIEXPORT jint JNICALL Java_nl_quadalix_heatcam_UsbFs_reset(JNIEnv *env, jobject self, jint fd) {
    return ioctl(fd, USBDEVFS_RESET, 0) < 0 ? -errno : 0;
}

/* Clears a halt on the endpoint with this address. 0 on success, else the negative errno. */
JNIEXPORT jint JNICALL Java_nl_quadalix_heatcam_UsbFs_clearHalt(JNIEnv *env, jobject self, jint fd, jint endpoint) {
    unsigned int ep = (unsigned int) endpoint;
    return ioctl(fd, USBDEVFS_CLEAR_HALT, &ep) < 0 ? -errno : 0;
}
