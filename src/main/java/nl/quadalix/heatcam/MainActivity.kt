package nl.quadalix.heatcam

import kotlin.collections.listOf

private const val ACTION_PERMISSION = "nl.quadalix.heatcam.USB_PERMISSION"

private const val ACTION_DEBUG_STALL = "nl.quadalix.heatcam.DEBUG_STALL"

private const val VENDOR_ID = 0x3474
private const val PRODUCT_ID = 0x42A1

private val THRESHOLDS = listOf(1.0f, 2.0f, 3.0f, 5.0f)

/**
 * Whole values print without a decimal: 2.0 becomes "2", while 2.5 stays "2.5".
 */
private fun thresholdLabel(t: Float) = if (t % 1f == 0f) t.toInt().toString() else t.toString()
