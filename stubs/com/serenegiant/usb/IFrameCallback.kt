// Stand-in for the UVC webcam library (outside native code for Android devices, not served here):
// receives each frame of the preview stream.
package com.serenegiant.usb

import java.nio.ByteBuffer

fun interface IFrameCallback {
    fun onFrame(frame: ByteBuffer)
}
