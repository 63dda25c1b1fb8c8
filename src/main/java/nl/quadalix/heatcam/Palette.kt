/*
 * Holds a palette's display name together with its table of packed RGB colors.
 */
package nl.quadalix.heatcam

class Palette(val name: String, val lut: IntArray)
