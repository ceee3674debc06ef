/*
 * One face's optional tracking id, center, size, and yaw and pitch.
 */
package com.zaltania.audience.core

data class FaceObservation(
    val trackingId: Int?,
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
    val yaw: Float,
    val pitch: Float
)
