// Stand-in for ML Kit (outside native code for Android devices, not served here): an NV21 frame
// and the clockwise rotation that makes it upright.
package com.google.mlkit.vision.common

class InputImage private constructor(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
) {
    companion object {
        const val IMAGE_FORMAT_NV21 = 17

        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage {
            require(format == IMAGE_FORMAT_NV21 && bytes.size >= width * height) { "Only NV21 frames are read" }
            return InputImage(bytes, width, height, rotationDegrees)
        }
    }
}
