/*
 * Bundles one capture's face observations with its elapsed and wall-clock times.
 */
package com.zaltania.audience.core

data class CapturedFaces(
    val elapsedMs: Long,
    val wallMs: Long,
    val faces: List<FaceObservation>
)
