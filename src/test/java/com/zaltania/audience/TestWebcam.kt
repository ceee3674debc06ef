package com.zaltania.audience

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.usb.UsbConstants
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Plugs a USB video device into the Robolectric host and has the stand-in webcam stream [frames]
 * 640 × 480 NV21 frames, dark but for the bright [regions].
 */
fun plugWebcam(context: Context, frames: Int, vararg regions: Rect): UsbDevice {
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
    val device = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 1, 2, UsbConstants.USB_CLASS_VIDEO, 0, 0, "Teste", "Webcam", "1.0",
        emptyArray(), "1", false, false, false, false, true,
    ).build(IUsbSerialReader.Default())
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) 0 else 128.toByte() }
    regions.forEach { r -> for (y in r.top until r.bottom) frame.fill(255.toByte(), y * 640 + r.left, y * 640 + r.right) }
    val file = File.createTempFile("frames", ".nv21").apply { deleteOnExit() }
    file.outputStream().buffered().use { out -> repeat(frames) { out.write(frame) } }
    System.setProperty("uvc.frames", file.path)
    return device
}
