package com.zaltania.audience.capture

import android.Manifest
import android.graphics.Rect
import android.os.Looper
import com.zaltania.audience.core.CapturedFaces
import com.zaltania.audience.core.FaceObservation
import com.zaltania.audience.plugWebcam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UsbAudienceCameraTest {
    private val app = RuntimeEnvironment.getApplication()
    private val frames = mutableListOf<CapturedFaces>()
    private val failures = mutableListOf<String>()
    private val listener = object : UsbAudienceCamera.Listener {
        override fun onStatus(message: String) = Unit
        override fun onFaces(frame: CapturedFaces) { frames += frame }
        override fun onUnavailable(message: String) { failures += message }
    }

    @Test
    fun `frames from the webcam reach the listener as faces normalised to the rotated image`() {
        plugWebcam(app, 40, Rect(64, 96, 192, 240))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = UsbAudienceCamera(app, listener, rotationDegrees = 90)
        camera.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        camera.stop()

        assertEquals(emptyList<String>(), failures)
        // One frame in each 500 ms sampling interval.
        assertEquals(3, frames.size)
        assertTrue(frames.zipWithNext().all { (a, b) -> b.elapsedMs - a.elapsedMs >= 500 })
        // At 90 degrees the 640 × 480 frame is 480 wide and 640 high.
        assertEquals(listOf(FaceObservation(null, 312f / 480, 128f / 640, 144f / 480, 128f / 640, 0f, 0f)), frames.last().faces)
    }

    @Test
    fun `a webcam that sends no frames is given up after 15 seconds`() {
        plugWebcam(app, 0)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        UsbAudienceCamera(app, listener).start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_000))
        assertEquals(emptyList<String>(), failures)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        assertEquals(listOf("A webcam parou de enviar quadros. A medição foi encerrada."), failures)
    }

    @Test
    fun `a device without USB host support is refused`() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        UsbAudienceCamera(app, listener).start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("O Android deste aparelho não informa suporte a USB Host."), failures)
        assertEquals(emptyList<CapturedFaces>(), frames)
    }
}
