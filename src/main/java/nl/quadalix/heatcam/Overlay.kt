/*
 * Photo-and-heat views the overlay button cycles; THERMAL shows none.
 */
package nl.quadalix.heatcam

enum class Overlay(val label: String) {
    THERMAL("Thermal"), EDGES("Edges"), BLEND("Blend"), CAMERA("Camera");
}
