// Stand-in for the UVC webcam library (outside native code for Android devices, not served here):
// the capture settings; the stand-in device records no audio, so there is nothing to turn off.
package com.herohan.uvcapp

class VideoCaptureConfig {
    fun setAudioCaptureEnable(enable: Boolean) = this
}
