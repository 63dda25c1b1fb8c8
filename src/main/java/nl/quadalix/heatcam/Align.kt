package nl.quadalix.heatcam

/** Alignment given by a centre point and a width. */
data class Align(val cx: Float, val cy: Float, val width: Float)
