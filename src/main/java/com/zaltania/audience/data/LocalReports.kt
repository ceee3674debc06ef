/*
 * Keeps a reports folder on the device and writes report files into it. generate prunes old
 * database rows and old files by the same retention days, reads every remaining session and
 * coverage, then writes one HTML and two CSV files stamped to the millisecond. prune and clear
 * touch only plain files in the folder.
 */
package com.zaltania.audience.data

import android.content.Context
import com.zaltania.audience.core.ReportGenerator
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object LocalReports {
    /**
     * Uses internal storage when external storage is unavailable, and the check throws if the
     * folder can't be created.
     */
    fun directory(context: Context): File =
        (context.getExternalFilesDir("reports") ?: File(context.filesDir, "reports"))
            .apply { check(exists() || mkdirs()) }

    fun prune(context: Context, retentionDays: Int) {
        // The Long literal keeps the product in Long; for 7 days the cutoff is now minus
        // 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - retentionDays * 86_400_000L
        directory(context).listFiles()?.filter { it.isFile && it.lastModified() < cutoff }?.forEach(File::delete)
    }

    /** Writes the HTML and CSV reports from all data still kept. */
    @Throws(IOException::class)
    fun generate(context: Context, database: AudienceDatabase, settings: AppSettings): ReportBundle {
        database.prune(System.currentTimeMillis() - settings.retentionDays * 86_400_000L)
        prune(context, settings.retentionDays)
        // After pruning, the full Long range reads every row that is left.
        val visits = database.sessions(Long.MIN_VALUE, Long.MAX_VALUE)
        val coverage = database.coverage(Long.MIN_VALUE, Long.MAX_VALUE)
        val zone = ZoneId.systemDefault()
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(zone).format(Instant.now())
        val dir = directory(context)
        val bundle = ReportBundle(
            html = File(dir, "audiencia-$stamp.html"),
            sessions = File(dir, "visitas-$stamp.csv"),
            hourly = File(dir, "por-hora-$stamp.csv"),
        )
        bundle.html.writeText(
            ReportGenerator.html(visits, zone, settings.label, coverage),
            Charsets.UTF_8,
        )
        // Each CSV starts with a byte order mark; the HTML file does not.
        bundle.sessions.writeText("\uFEFF" + ReportGenerator.sessionsCsv(visits, zone), Charsets.UTF_8)
        bundle.hourly.writeText("\uFEFF" + ReportGenerator.hourlyCsv(visits, zone, coverage), Charsets.UTF_8)
        // The files take the date of the oldest data, so that retention pruning reaches them in time.
        val documentTime = listOfNotNull(visits.minOfOrNull { it.startedAtMs }, coverage.minOfOrNull { it.startedAtMs }).minOrNull() ?: System.currentTimeMillis()
        // minOf keeps the time from being set in the future, and check throws if the OS refuses
        // the change.
        bundle.files.forEach { check(it.setLastModified(minOf(documentTime, System.currentTimeMillis()))) }
        return bundle
    }

    fun clear(context: Context) {
        // Unlike prune, a failed delete here throws.
        directory(context).listFiles()?.filter(File::isFile)?.forEach { check(it.delete()) }
    }
}
