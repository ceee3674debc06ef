// Stand-in for the UVC webcam library (outside native code for Android devices, not served here):
// keeps the application context that CameraHelper reads the USB devices from.
package com.serenegiant.utils

import android.content.Context

object UVCUtils {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
