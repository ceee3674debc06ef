// Stand-in for the UVC webcam library (outside native code for Android devices, not served here):
// the camera session that UsbAudienceCamera drives.
package com.herohan.uvcapp

import android.hardware.usb.UsbDevice
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.Size

interface ICameraHelper {
    var previewSize: Size?
    val supportedSizeList: List<Size>?

    fun selectDevice(device: UsbDevice)
    fun openCamera(size: Size)
    fun setFrameCallback(callback: IFrameCallback?, pixelFormat: Int)
    fun startPreview()
    fun stopPreview()
    fun release()

    interface StateCallback {
        fun onAttach(device: UsbDevice)
        fun onDeviceOpen(device: UsbDevice, isFirstOpen: Boolean)
        fun onCameraOpen(device: UsbDevice)
        fun onCameraClose(device: UsbDevice)
        fun onDeviceClose(device: UsbDevice)
        fun onDetach(device: UsbDevice)
        fun onCancel(device: UsbDevice)
        fun onError(device: UsbDevice, error: CameraException)
    }
}
