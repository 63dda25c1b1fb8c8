package nl.quadalix.heatcam

enum class Mode(val label: String) {
    IMAGE("Image"), TEMP("Temp"), INSIDE("Inside"), OUTSIDE("Outside"), MOULD("Mould");

    /** True for the two inspection modes. */
    val inspect get() = this == INSIDE || this == OUTSIDE

    /** True for the inspection modes and MOULD. */
    val flags get() = inspect || this == MOULD
}
