@file:JvmName("ThermalFrameKt")

package nl.quadalix.heatcam

const val IMG_W = 256
const val IMG_H = 192
private const val TEMP_ROW = 194             // temperature measurements start here
/**
 * 194 rows up to the readings plus 192 rows of readings.
 */
private const val FRAME_ROWS = 386
/**
 * 256 * 2 * 386 = 197632 bytes.
 */
const val FRAME_BYTES = IMG_W * 2 * FRAME_ROWS     // full frame incl. padding rows
