package com.zaltania.audience.data

import com.zaltania.audience.core.SessionRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class LocalReportsTest {
    @Test
    fun `generate writes the HTML, visits and hourly files with the stored visits`() {
        val context = RuntimeEnvironment.getApplication()
        val database = AudienceDatabase(context)
        // Within one local hour of the last day, so that one hourly row holds the whole visit.
        val start = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).minusHours(1).plusMinutes(10).toInstant().toEpochMilli()
        database.checkpoint(emptyList(), listOf(SessionRecord("visita-1", start, start + 30_000, 30_000, 10_000, "stopped")))

        val bundle = LocalReports.generate(context, database, AppSettings(label = "Sala 2"))
        assertEquals(bundle.files.toSet(), LocalReports.directory(context).listFiles()!!.toSet())
        assertTrue(bundle.html.readText().contains("Sala 2"))
        assertTrue(bundle.html.readText().contains("visita-1"))
        assertEquals(2, bundle.sessions.readLines().size)
        assertTrue(bundle.sessions.readText().contains("\"visita-1\""))
        assertTrue(bundle.hourly.readLines()[1].contains("\"30,000\""))
    }
}
