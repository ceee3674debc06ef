// Stand-in for the UVC webcam library (outside native code for Android devices, not served here).
package com.herohan.uvcapp

class CameraException(message: String) : Exception(message)
