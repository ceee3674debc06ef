// Stand-in for ML Kit's face detector (outside native code for Android devices, not served here):
// each connected bright region (luma 128 or more) of an NV21 frame's luma plane is one face, its
// box given in the rotated image's coordinates; regions narrower than the minimum face size, as a
// share of the rotated image's width, are left out. The Task comes from Google's served
// play-services-tasks.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<Face>> =
        if (closed) Tasks.forException(IllegalStateException("The detector is closed"))
        else Tasks.forResult(detect(image))

    override fun close() {
        closed = true
    }

    private fun detect(image: InputImage): List<Face> {
        val w = image.width
        val h = image.height
        val bright = BooleanArray(w * h) { (image.bytes[it].toInt() and 0xFF) >= 128 }
        val queue = IntArray(w * h)
        val uprightWidth = if (image.rotationDegrees % 180 == 0) w else h
        val faces = mutableListOf<Face>()
        for (start in bright.indices) {
            if (!bright[start]) continue
            // A breadth-first fill over the four neighbours; each pixel is taken once.
            bright[start] = false
            var head = 0
            var tail = 0
            queue[tail++] = start
            val box = Rect()
            while (head < tail) {
                val p = queue[head++]
                val x = p % w
                val y = p / w
                box.union(x, y, x + 1, y + 1)
                for (n in intArrayOf(if (x > 0) p - 1 else -1, if (x < w - 1) p + 1 else -1, p - w, p + w)) {
                    if (n in bright.indices && bright[n]) {
                        bright[n] = false
                        queue[tail++] = n
                    }
                }
            }
            val rotated = rotate(box, w, h, image.rotationDegrees)
            if (rotated.width() >= options.minFaceSize * uprightWidth) faces += Face(rotated)
        }
        return faces
    }

    /** Turns a box clockwise by the image's rotation, in a w × h frame. */
    private fun rotate(box: Rect, w: Int, h: Int, degrees: Int) = when (degrees) {
        90 -> Rect(h - box.bottom, box.left, h - box.top, box.right)
        180 -> Rect(w - box.right, h - box.bottom, w - box.left, h - box.top)
        270 -> Rect(box.top, w - box.right, box.bottom, w - box.left)
        else -> box
    }
}
