/*
 * Holds the app's preferences in a private SharedPreferences file named "settings". save writes
 * them, and load reads them back, replacing missing keys with defaults and forcing each value into
 * a fixed range. trackerConfig turns the current values into the limits used by the Core layer.
 */
package com.zaltania.audience.data

import android.content.Context
import android.content.SharedPreferences
import com.zaltania.audience.core.TrackerConfig

/** Preferências persistidas e limitadas a valores realmente usados pelo app. */
data class AppSettings(
    val label: String = "TX4",
    val rotation: Int = 0,
    val retentionDays: Int = 30,
    val minDwellSeconds: Int = 2,
    val yawLimit: Float = 25f,
    val pitchLimit: Float = 20f,
) {
    /**
     * Converts seconds to milliseconds, so 2 becomes 2000. The absence timeout and sample gap are
     * fixed at 3000 and 1500, which keeps the gap within the timeout. A negative dwell, or a limit
     * outside 0..90, makes TrackerConfig's checks throw IllegalArgumentException.
     */
    fun trackerConfig() = TrackerConfig(
        minDwellMs = minDwellSeconds * 1_000L,
        absenceTimeoutMs = 3_000,
        maxSampleGapMs = 1_500,
        yawLimitDegrees = yawLimit,
        pitchLimitDegrees = pitchLimit,
    )

    /**
     * Only the label is trimmed here, to 80 characters. The other values are written as they are
     * and clamped only when load reads them. apply commits asynchronously.
     */
    fun save(context: Context) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("label", label.take(80))
            .putInt("rotation", rotation)
            .putInt("retentionDays", retentionDays)
            .putInt("minDwellSeconds", minDwellSeconds)
            .putFloat("yawLimit", yawLimit)
            .putFloat("pitchLimit", pitchLimit)
            .apply()
    }

    companion object {
        fun load(context: Context): AppSettings {
            val p: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            return AppSettings(
                label = p.getString("label", "TX4")!!.take(80),
                rotation = p.getInt("rotation", 0).takeIf { it in listOf(0, 90, 180, 270) } ?: 0,
                retentionDays = p.getInt("retentionDays", 30).coerceIn(1, 90),
                minDwellSeconds = p.getInt("minDwellSeconds", 2).coerceIn(1, 60),
                yawLimit = p.getFloat("yawLimit", 25f).coerceIn(5f, 60f),
                pitchLimit = p.getFloat("pitchLimit", 20f).coerceIn(5f, 60f),
            )
        }
    }
}
