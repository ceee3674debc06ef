/*
 * Immutable live snapshot of a measurement run; defaults describe a stopped run with zero counts
 * and frames.
 */
package com.zaltania.audience

data class LiveStatus(
    val running: Boolean = false,
    val message: String = "Medição parada",
    val faces: Int = 0,
    val attentive: Int = 0,
    val qualified: Int = 0,
    val analyzedFrames: Long = 0L,
    val lastFrameAtMs: Long = 0L
)
