package com.zaltania.audience

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.hardware.usb.UsbManager
import android.os.Looper
import com.zaltania.audience.core.SessionRecord
import com.zaltania.audience.data.AppSettings
import com.zaltania.audience.data.AudienceDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MonitoringServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val database = AudienceDatabase(app)

    private fun startService() = Robolectric.buildService(MonitoringService::class.java).create().startCommand(0, 1)
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun `a measurement keeps the visits it saw, ended as stopped`() {
        plugWebcam(app, 45, Rect(40, 40, 200, 200), Rect(400, 200, 560, 360))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppSettings(minDwellSeconds = 1).save(app)
        val service = startService()
        idleFor(1_400)

        val live = MonitoringService.status
        assertEquals(LiveStatus(true, live.message, 2, 2, 2, 3, live.lastFrameAtMs), live)
        assertEquals(listOf("em_andamento", "em_andamento"), database.sessions(0, Long.MAX_VALUE).map { it.endReason })
        assertEquals(2, database.coverage(0, Long.MAX_VALUE).size)

        service.withIntent(Intent(app, MonitoringService::class.java).setAction(MonitoringService.ACTION_STOP)).startCommand(0, 2)
        assertEquals(LiveStatus(), MonitoringService.status)
        val visits = database.sessions(0, Long.MAX_VALUE)
        assertEquals(listOf("stopped", "stopped"), visits.map { it.endReason })
        assertTrue(visits.all { it.presenceMs >= 1_000 && it.attentionMs == it.presenceMs })
    }

    @Test
    fun `visits close on the tick once nobody is seen`() {
        plugWebcam(app, 45, Rect(40, 40, 200, 200))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppSettings(minDwellSeconds = 1).save(app)
        startService()
        idleFor(5_200)
        assertTrue(MonitoringService.status.running)
        assertEquals(listOf("observation_timeout"), database.sessions(0, Long.MAX_VALUE).map { it.endReason })
    }

    @Test
    fun `without USB host support or camera permission the measurement ends with the camera's message`() {
        startService()
        idleFor(100)
        assertEquals(LiveStatus(message = "O Android deste aparelho não informa suporte a USB Host."), MonitoringService.status)

        plugWebcam(app, 1)
        startService()
        idleFor(100)
        assertFalse(MonitoringService.status.running)
        assertEquals("Conceda a permissão de câmera na tela do aplicativo.", MonitoringService.status.message)
    }

    @Test
    fun `a measurement that loses its webcam closes its visits as camera_unavailable`() {
        val webcam = plugWebcam(app, 45, Rect(40, 40, 200, 200))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppSettings(minDwellSeconds = 1).save(app)
        startService()
        idleFor(1_400)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, webcam))
        idleFor(100)
        assertEquals(LiveStatus(message = "Webcam USB desconectada. A medição foi encerrada."), MonitoringService.status)
        assertEquals(listOf("camera_unavailable"), database.sessions(0, Long.MAX_VALUE).map { it.endReason })
    }

    @Test
    fun `visits left active by a process that died are closed as interrupted on the next start`() {
        database.checkpoint(listOf(SessionRecord("a", 1_000, 5_000, 4_000, 0, "active")), emptyList())
        startService()
        assertEquals(listOf("process_interrupted"), database.sessions(0, Long.MAX_VALUE).map { it.endReason })
    }
}
