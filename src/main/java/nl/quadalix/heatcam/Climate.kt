package nl.quadalix.heatcam

import kotlin.math.exp
import kotlin.math.ln

const val MIN_DELTA = 5f

const val F_WARN = 0.75f

const val F_LIMIT = 0.65f

const val F_FLOOR = 0.45f

data class Climate(val indoor: Float, val outdoor: Float, val humidity: Float?) {

    /**
     * Surface temperatures at which the indoor air reaches 80% relative
     * humidity and 100% (the dew point), or null without a humidity reading.
     */
    fun criticalTemps(): Pair<Float, Float>? {
        val rh = humidity ?: return null
        val p = saturation(indoor) * (rh / 100f)
        // Air at surface temperature T reaches 80% when saturation(T) = p/0.8. Example: 20 °C at
        // 50% gives about 12.6 and 9.3 °C.
        return dewPoint(p / 0.8f) to dewPoint(p)
    }

    /** Saturation vapour pressure, hPa. */
    private fun saturation(t: Float) = 6.112f * exp(17.62f * t / (t + 243.12f))

    /** Dew point for a vapour pressure in hPa. */
    private fun dewPoint(p: Float): Float {
        val l = ln(p / 6.112f)
        return 243.12f * l / (17.62f - l)
    }
}
