package nl.quadalix.heatcam

/** The camera stopped answering. */
class CameraUnresponsive(message: String) : CameraException(message)
