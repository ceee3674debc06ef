// Stand-in for the UVC webcam library (outside native code for Android devices, not served here):
// one capture size, as frame type, dimensions, frame rate and the rates the camera lists for it.
package com.serenegiant.usb

class Size(val type: Int, val width: Int, val height: Int, val fps: Int, val fpsList: List<Int>?)
