package com.zaltania.audience.core

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class ReportGeneratorTest {
    private val zone = ZoneId.of("America/Sao_Paulo")
    private fun at(hour: Int, minute: Int) = ZonedDateTime.of(2026, 1, 1, hour, minute, 0, 0, zone).toInstant().toEpochMilli()

    @Test
    fun `visits CSV has one row per visit with local times, seconds and the reason label`() {
        val csv = ReportGenerator.sessionsCsv(
            listOf(
                SessionRecord("=b", at(10, 5), at(10, 6), 60_000, 1_500, "camera_unavailable"),
                SessionRecord("a", at(10, 0), at(10, 1), 2_500, 0, "stopped"),
            ),
            zone,
        ).split("\r\n")
        assertEquals(4, csv.size)
        assertEquals(
            "\"a\";\"01/01/2026 10:00:00.000 -03:00\";\"01/01/2026 10:01:00.000 -03:00\";\"2,500\";\"0,000\";\"Monitoramento encerrado\";\"America/Sao_Paulo\"",
            csv[1],
        )
        // A field that a spreadsheet would take for a formula gets an apostrophe first.
        assertEquals("\"'=b\"", csv[2].substringBefore(';'))
        assertEquals("\"Câmera indisponível\"", csv[2].split(';')[5])
    }

    @Test
    fun `a visit that crosses an hour is split in proportion and counted in its first hour`() {
        val rows = ReportGenerator.aggregateHourly(
            listOf(SessionRecord("a", at(10, 30), at(11, 30), 60_000, 30_001, "stopped")),
            zone,
            listOf(CoverageInterval(at(10, 50), at(11, 10)), CoverageInterval(at(10, 55), at(11, 0))),
        )
        assertEquals(listOf("01/01/2026 10:00 (UTC-03:00)", "01/01/2026 11:00 (UTC-03:00)"), rows.map { it.hourLabel })
        assertEquals(listOf(1, 0), rows.map { it.sessions })
        assertEquals(listOf(30_000L, 30_000L), rows.map { it.presenceMs })
        assertEquals(listOf(15_000L, 15_001L), rows.map { it.attentionMs })
        assertEquals(listOf(600_000L, 600_000L), rows.map { it.monitoredMs })
    }
}
