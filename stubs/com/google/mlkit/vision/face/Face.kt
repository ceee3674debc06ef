// Stand-in for ML Kit (outside native code for Android devices, not served here): one detected
// face; the stand-in detector neither tracks faces nor estimates head angles.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(val boundingBox: Rect) {
    val trackingId: Int? = null
    val headEulerAngleX = 0f
    val headEulerAngleY = 0f
}
