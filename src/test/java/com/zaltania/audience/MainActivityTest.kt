package com.zaltania.audience

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.zaltania.audience.core.SessionRecord
import com.zaltania.audience.data.AppSettings
import com.zaltania.audience.data.AudienceDatabase
import com.zaltania.audience.data.LocalReports
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val result get() = text(R.id.result)

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun click(id: Int) = activity.findViewById<TextView>(id)!!.performClick()
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun `Iniciar asks for the camera permission, then starts the service, and Parar stops it`() {
        click(R.id.start)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(null, shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(
            shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        val started = shadowOf(app).nextStartedService
        assertEquals(MonitoringService::class.java.name, started.component!!.className)
        assertEquals(null, started.action)

        click(R.id.stop)
        assertEquals(MonitoringService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun `the live status of a measurement is shown`() {
        plugWebcam(app, 45, Rect(40, 40, 200, 200), Rect(400, 200, 560, 360))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.buildService(MonitoringService::class.java).create().startCommand(0, 1)
        // The stream of 45 frames ends at 1.5 s, and the screen refreshes every second.
        idleFor(2_100)
        val shown = text(R.id.status).lines()
        assertEquals(listOf("Rostos agora: 2", "Atentos: 2", "Visitas qualificadas: 0", "Quadros analisados: 3"), shown.subList(1, 5))
        assertTrue(shown[5].matches(Regex("Último quadro: \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun `Salvar saves the settings and shows them clamped, and an empty or non-numeric field keeps the stored value`() {
        listOf(R.id.label to "Sala 2", R.id.rotation to "90", R.id.retention to "500", R.id.dwell to "5", R.id.yaw to "70", R.id.pitch to "10")
            .forEach { (id, text) -> type(id, text) }
        click(R.id.save)
        assertEquals(AppSettings("Sala 2", 90, 90, 5, 60f, 10f), AppSettings.load(app))
        assertEquals("90", text(R.id.retention))

        type(R.id.label, "")
        type(R.id.dwell, "")
        type(R.id.yaw, "muito")
        click(R.id.save)
        assertEquals(AppSettings("Sala 2", 90, 90, 5, 60f, 10f), AppSettings.load(app))
        assertEquals("5", text(R.id.dwell))
    }

    @Test
    fun `Gerar relatório writes the three files and shows their paths`() {
        val now = System.currentTimeMillis()
        AudienceDatabase(app).checkpoint(emptyList(), listOf(SessionRecord("visita-1", now - 9_000, now - 5_000, 4_000, 0, "stopped")))
        click(R.id.report)
        val deadline = System.currentTimeMillis() + 20_000
        while (!result.startsWith("Relatório gerado") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val paths = result.lines().drop(1)
        assertEquals(LocalReports.directory(app).listFiles()!!.map { it.path }.sorted(), paths.sorted())
        assertTrue(File(paths.first { it.contains("visitas-") }).readText().contains("visita-1"))
    }

    @Test
    fun `Apagar dados clears the visits and the report files`() {
        val database = AudienceDatabase(app)
        database.checkpoint(emptyList(), listOf(SessionRecord("visita-1", 1_000, 5_000, 4_000, 0, "stopped")))
        File(LocalReports.directory(app), "audiencia-antiga.html").writeText("<html></html>")
        click(R.id.clear)
        assertEquals(emptyList<SessionRecord>(), database.sessions(Long.MIN_VALUE, Long.MAX_VALUE))
        assertEquals(0, LocalReports.directory(app).listFiles()!!.size)
        assertEquals("Dados apagados.", result)
    }
}
