package com.zaltania.audience.data

import com.zaltania.audience.core.CoverageInterval
import com.zaltania.audience.core.SessionRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudienceDatabaseTest {
    private val database = AudienceDatabase(RuntimeEnvironment.getApplication())
    private fun visit(id: String, startedAtMs: Long, reason: String = "active") =
        SessionRecord(id, startedAtMs, startedAtMs + 5_000, 5_000, 2_000, reason)

    @Test
    fun `active rows of a checkpoint are closed as interrupted on recovery`() {
        database.checkpoint(listOf(visit("a", 1_000)), listOf(visit("b", 2_000, "stopped")))
        assertEquals(listOf("em_andamento", "stopped"), database.sessions(0, 10_000).map { it.endReason })

        database.recoverInterrupted()
        assertEquals(
            listOf(visit("a", 1_000, "process_interrupted"), visit("b", 2_000, "stopped")),
            database.sessions(0, 10_000),
        )
    }

    @Test
    fun `coverage is trimmed to the window and over-long intervals are refused`() {
        database.addCoverage(900, 1_600)
        database.addCoverage(3_000, 4_501)
        assertEquals(listOf(CoverageInterval(1_000, 1_600)), database.coverage(1_000, 2_000))
        assertEquals(emptyList<CoverageInterval>(), database.coverage(2_000, 5_000))
    }

    @Test
    fun `prune removes old finished visits and coverage but keeps active rows`() {
        database.checkpoint(listOf(visit("a", 1_000)), listOf(visit("b", 1_000, "stopped"), visit("c", 50_000, "stopped")))
        database.addCoverage(1_000, 2_000)
        database.prune(20_000)
        assertEquals(listOf("a", "c"), database.sessions(0, 100_000).map { it.id })
        assertEquals(emptyList<CoverageInterval>(), database.coverage(0, 100_000))
    }
}
