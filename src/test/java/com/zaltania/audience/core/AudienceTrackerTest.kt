package com.zaltania.audience.core

import org.junit.Assert.assertEquals
import org.junit.Test

class AudienceTrackerTest {
    private fun frame(elapsedMs: Long, yaw: Float = 0f, present: Boolean = true) = CapturedFaces(
        elapsedMs, 1_000_000 + elapsedMs,
        if (present) listOf(FaceObservation(null, 0.5f, 0.5f, 0.2f, 0.2f, yaw, 0f)) else emptyList(),
    )

    @Test
    fun `a visit qualifies after the minimum dwell and closes after the absence timeout`() {
        val tracker = AudienceTracker()
        tracker.processFrame(frame(0, yaw = 40f))
        (500L..1_500L step 500).forEach { tracker.processFrame(frame(it)) }
        assertEquals(0, tracker.qualifiedActiveTrackCount)
        tracker.processFrame(frame(2_000))
        assertEquals(1, tracker.qualifiedActiveTrackCount)

        assertEquals(emptyList<SessionRecord>(), tracker.tick(4_999, 1_004_999))
        // The first interval starts turned away, so it adds presence but no attention.
        val closed = tracker.tick(5_000, 1_005_000).single()
        assertEquals(SessionRecord(closed.id, 1_000_000, 1_002_000, 2_000, 1_500, "observation_timeout"), closed)
        assertEquals(0, tracker.activeTrackCount)
    }

    @Test
    fun `a visit shorter than the minimum dwell leaves no record`() {
        val tracker = AudienceTracker()
        (0L..1_500L step 500).forEach { tracker.processFrame(frame(it)) }
        assertEquals(emptyList<SessionRecord>(), tracker.tick(4_500, 1_004_500))
        assertEquals(0, tracker.activeTrackCount)
    }

    @Test
    fun `intervals after a missed frame or longer than the sample gap add no presence`() {
        val tracker = AudienceTracker(TrackerConfig(minDwellMs = 0))
        listOf(frame(0), frame(500), frame(1_000, present = false), frame(1_500), frame(3_100), frame(3_600))
            .forEach { tracker.processFrame(it) }
        assertEquals(listOf(500L + 500L), tracker.stop("stopped").map { it.presenceMs })
    }
}
