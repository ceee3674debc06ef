package com.zaltania.audience

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zaltania.audience.data.AppSettings
import com.zaltania.audience.data.AudienceDatabase
import com.zaltania.audience.data.LocalReports
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The app's screen: live status, start and stop, settings, reports and clearing the data. */
class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private val database by lazy { AudienceDatabase(this) }
    private lateinit var status: TextView
    private lateinit var result: TextView
    private lateinit var label: EditText
    private lateinit var rotation: EditText
    private lateinit var retention: EditText
    private lateinit var dwell: EditText
    private lateinit var yaw: EditText
    private lateinit var pitch: EditText

    private val refresh = object : Runnable {
        override fun run() {
            showStatus(MonitoringService.status)
            main.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById<TextView>(R.id.status)!!
        result = findViewById<TextView>(R.id.result)!!
        label = field(R.id.label, "Identificação da TV")
        rotation = field(R.id.rotation, "Rotação da câmera (0, 90, 180 ou 270)")
        retention = field(R.id.retention, "Dias de retenção")
        dwell = field(R.id.dwell, "Permanência mínima (s)")
        yaw = field(R.id.yaw, "Limite horizontal da cabeça (°)")
        pitch = field(R.id.pitch, "Limite vertical da cabeça (°)")
        button(R.id.start, "Iniciar") {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startMeasuring()
            else requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        }
        button(R.id.stop, "Parar") {
            startService(Intent(this, MonitoringService::class.java).setAction(MonitoringService.ACTION_STOP))
        }
        button(R.id.save, "Salvar") { saveSettings() }
        button(R.id.report, "Gerar relatório") { generateReport() }
        button(R.id.clear, "Apagar dados") {
            database.clearAll()
            LocalReports.clear(this)
            result.text = "Dados apagados."
        }
        showSettings(AppSettings.load(this))
    }

    override fun onResume() {
        super.onResume()
        refresh.run()
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    override fun onDestroy() {
        database.close()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CAMERA_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startMeasuring()
    }

    private fun startMeasuring() {
        startForegroundService(Intent(this, MonitoringService::class.java))
    }

    private fun field(id: Int, hint: String) = findViewById<EditText>(id)!!.also { it.hint = hint }

    private fun button(id: Int, text: String, onClick: () -> Unit) = findViewById<Button>(id)!!.let {
        it.text = text
        it.setOnClickListener { onClick() }
    }

    private fun showStatus(live: LiveStatus) {
        val lastFrame = if (live.lastFrameAtMs > 0) {
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(live.lastFrameAtMs))
        } else {
            "—"
        }
        status.text = "${live.message}\nRostos agora: ${live.faces}\nAtentos: ${live.attentive}\n" +
            "Visitas qualificadas: ${live.qualified}\nQuadros analisados: ${live.analyzedFrames}\nÚltimo quadro: $lastFrame"
    }

    private fun showSettings(settings: AppSettings) {
        label.setText(settings.label)
        rotation.setText(settings.rotation.toString())
        retention.setText(settings.retentionDays.toString())
        dwell.setText(settings.minDwellSeconds.toString())
        yaw.setText(settings.yawLimit.toString())
        pitch.setText(settings.pitchLimit.toString())
    }

    /** An empty or non-numeric field keeps the stored value; load then clamps what was saved. */
    private fun saveSettings() {
        val stored = AppSettings.load(this)
        stored.copy(
            label = label.text.toString().ifBlank { stored.label },
            rotation = rotation.text.toString().toIntOrNull() ?: stored.rotation,
            retentionDays = retention.text.toString().toIntOrNull() ?: stored.retentionDays,
            minDwellSeconds = dwell.text.toString().toIntOrNull() ?: stored.minDwellSeconds,
            yawLimit = yaw.text.toString().toFloatOrNull() ?: stored.yawLimit,
            pitchLimit = pitch.text.toString().toFloatOrNull() ?: stored.pitchLimit,
        ).save(this)
        showSettings(AppSettings.load(this))
        result.text = "Configurações salvas; valem a partir da próxima medição."
    }

    private fun generateReport() {
        result.text = "Gerando relatório…"
        Thread {
            val message = try {
                val bundle = LocalReports.generate(this, database, AppSettings.load(this))
                "Relatório gerado:\n" + bundle.files.joinToString("\n") { it.path }
            } catch (failure: Exception) {
                "Não foi possível gerar o relatório."
            }
            runOnUiThread { result.text = message }
        }.start()
    }

    companion object {
        private const val CAMERA_REQUEST = 1
    }
}
