/*
 * Camera failure the stream loop catches, logs and recovers from.
 */
package nl.quadalix.heatcam

open class CameraException(message: String) : Exception(message)
