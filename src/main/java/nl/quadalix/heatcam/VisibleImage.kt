/*
 * Carries one decoded visible frame: the photo, its edge bitmap and the source JPEG bytes.
 */
package nl.quadalix.heatcam

import android.graphics.Bitmap

class VisibleImage(val photo: Bitmap, val edges: Bitmap, val jpeg: ByteArray)
