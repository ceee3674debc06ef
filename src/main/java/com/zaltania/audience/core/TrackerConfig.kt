package com.zaltania.audience.core

/**
 * Limites da camada Core.
 *
 * Por padrão, o limite horizontal é maior que o vertical.
 */
data class TrackerConfig(
    val minDwellMs: Long = 2_000,
    val absenceTimeoutMs: Long = 3_000,
    val maxSampleGapMs: Long = 1_500,
    val yawLimitDegrees: Float = 25f,
    val pitchLimitDegrees: Float = 20f,
) {
    init {
        require(minDwellMs >= 0)
        require(absenceTimeoutMs > 0)
        // The gap between samples may not exceed the absence timeout, so a single gap alone never
        // reaches the absence threshold.
        require(maxSampleGapMs > 0 && maxSampleGapMs <= absenceTimeoutMs)
        // NaN is rejected explicitly, since it never falls inside a range check.
        require(yawLimitDegrees.isFinite() && yawLimitDegrees in 0f..90f)
        require(pitchLimitDegrees.isFinite() && pitchLimitDegrees in 0f..90f)
    }
}
