// Stand-in for the UVC webcam library (outside native code for Android devices, not served here):
// a plain USB camera device. It lists the USB devices that Android's UsbManager reports, opens
// the selected one and streams NV21 frames (width × height × 3 / 2 bytes each) read one after
// another from the raw file that the system property uvc.frames names, at the size's frame rate,
// paced on the main looper. With no file the device sends no frames. Android's broadcast that a
// USB device was detached reaches the state callback as onDetach.
package com.herohan.uvcapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.Size
import com.serenegiant.utils.UVCUtils
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.nio.ByteBuffer

class CameraHelper : ICameraHelper {
    private val main = Handler(Looper.getMainLooper())
    private var stateCallback: ICameraHelper.StateCallback? = null
    private var frameCallback: IFrameCallback? = null
    private var device: UsbDevice? = null
    private var frames: DataInputStream? = null
    var videoCaptureConfig = VideoCaptureConfig()
    override var previewSize: Size? = null
    override var supportedSizeList: List<Size>? = null
        private set

    private val detached = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val gone = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (gone != null && gone == device) stateCallback?.onDetach(gone)
        }
    }

    val deviceList: List<UsbDevice>?
        get() = (UVCUtils.context.getSystemService(Context.USB_SERVICE) as UsbManager?)?.deviceList?.values?.toList()

    fun setStateCallback(callback: ICameraHelper.StateCallback) {
        stateCallback = callback
    }

    override fun selectDevice(device: UsbDevice) {
        this.device = device
        UVCUtils.context.registerReceiver(
            detached, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_NOT_EXPORTED,
        )
        main.post { stateCallback?.onDeviceOpen(device, true) }
    }

    override fun openCamera(size: Size) {
        previewSize = size
        supportedSizeList = listOf(size)
        main.post { device?.let { stateCallback?.onCameraOpen(it) } }
    }

    override fun setFrameCallback(callback: IFrameCallback?, pixelFormat: Int) {
        frameCallback = callback
    }

    override fun startPreview() {
        val size = previewSize ?: return
        val file = System.getProperty("uvc.frames")?.let(::File)?.takeIf(File::isFile) ?: return
        frames = DataInputStream(file.inputStream().buffered())
        main.post(object : Runnable {
            override fun run() {
                val stream = frames ?: return
                val frame = ByteArray(size.width * size.height * 3 / 2)
                try {
                    stream.readFully(frame)
                } catch (end: EOFException) {
                    stopPreview()
                    return
                }
                frameCallback?.onFrame(ByteBuffer.wrap(frame))
                main.postDelayed(this, 1_000L / size.fps)
            }
        })
    }

    override fun stopPreview() {
        frames?.close()
        frames = null
    }

    override fun release() {
        if (device != null) UVCUtils.context.unregisterReceiver(detached)
        stopPreview()
        stateCallback = null
        frameCallback = null
        device = null
    }
}
