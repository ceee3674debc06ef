// Stand-in for ML Kit (outside native code for Android devices, not served here).
package com.google.mlkit.vision.face

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
