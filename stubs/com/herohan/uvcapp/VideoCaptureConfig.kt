// Stand-in for the UVC webcam library (outside native code for Android devices, not served here):
// the capture settings; the stand-in device records no audio whatever this says.
package com.herohan.uvcapp

class VideoCaptureConfig {
    var audioCaptureEnable = true
        private set

    fun setAudioCaptureEnable(enable: Boolean) = apply { audioCaptureEnable = enable }
}
