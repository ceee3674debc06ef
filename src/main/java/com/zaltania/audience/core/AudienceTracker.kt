package com.zaltania.audience.core

import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Converts bounded, normalized face observations into completed listening sessions.
 *
 * The tracker is a synchronous state machine driven only by the timestamps it is given.
 * Presence and attention are accumulated over each observed frame interval. A session's end
 * is the wall timestamp of its first sample plus the elapsed time until its last matched sample.
 */
class AudienceTracker(val config: TrackerConfig = TrackerConfig()) {
    private data class Track(
        val id: String,
        val startedElapsedMs: Long,
        val startedWallMs: Long,
        var lastSeenElapsedMs: Long,
        var observation: FaceObservation,
        var previousFrameObserved: Boolean = true,
        var presenceMs: Long = 0,
        var attentionMs: Long = 0,
    )

    private data class Candidate(val track: Track, val faceIndex: Int, val cost: Double)

    private val tracks = linkedMapOf<String, Track>()
    private var latestFrameElapsedMs = Long.MIN_VALUE
    private var latestTickElapsedMs = Long.MIN_VALUE
    val activeTrackCount get() = tracks.size
    val qualifiedActiveTrackCount get() = tracks.values.count(::qualifies)

    fun processFrame(frame: CapturedFaces): List<SessionRecord> {
        require(frame.elapsedMs >= 0)
        if (frame.elapsedMs < latestFrameElapsedMs) return emptyList()
        // A frame older than the latest tick by at least the absence timeout is dropped, since
        // that tick may already have closed the tracks this frame would extend.
        if (latestTickElapsedMs >= 0 && latestTickElapsedMs - frame.elapsedMs >= config.absenceTimeoutMs) {
            return emptyList()
        }
        latestFrameElapsedMs = frame.elapsedMs
        val completed = closeStale(frame.elapsedMs)
        val faces = frame.faces.filter(::valid)

        val pairs = mutableListOf<Pair<Track, Int>>()
        val availableTracks = tracks.values.toMutableList()
        val availableFaces = faces.indices.toMutableSet()

        // A face whose detector tracking ID is unique in the frame is linked first to the single
        // track carrying the same ID, if the geometry allows it. Everything else is matched by geometry.
        faces.indices.forEach { faceIndex ->
            val detectorId = faces[faceIndex].trackingId ?: return@forEach
            // A detector ID that appears on more than one face in the frame is ignored for direct
            // linking.
            if (faces.count { it.trackingId == detectorId } != 1) return@forEach
            val sameIdTracks = availableTracks.filter { it.observation.trackingId == detectorId }
            if (sameIdTracks.size == 1) {
                val track = sameIdTracks.single()
                if (associationCost(track.observation, faces[faceIndex]) != null) {
                    pairs += track to faceIndex
                    availableTracks.remove(track)
                    availableFaces.remove(faceIndex)
                }
            }
        }

        while (availableTracks.isNotEmpty() && availableFaces.isNotEmpty()) {
            // Only a candidate that is best for both its track and its face by a margin of at least
            // 0.20 is assigned; ambiguous matches stay unassigned.
            val candidates = availableTracks.flatMap { track ->
                availableFaces.mapNotNull { faceIndex ->
                    val trackId = track.observation.trackingId
                    val faceId = faces[faceIndex].trackingId
                    // Differing detector IDs forbid a geometric match; a missing ID on either side
                    // allows one.
                    if (trackId != null && faceId != null && trackId != faceId) return@mapNotNull null
                    associationCost(track.observation, faces[faceIndex])?.let { Candidate(track, faceIndex, it) }
                }
            }
            // A candidate must be the lowest cost for both its track and its face, and beat each
            // runner-up by 0.20. Example: costs 0.30 and 0.45 for the same track leave both
            // unassigned, so each loop pass assigns at most one pair.
            val globalUnique = candidates.filter { candidate ->
                val bestTrack = candidates.filter { it.track === candidate.track }.sortedBy { it.cost }
                val bestFace = candidates.filter { it.faceIndex == candidate.faceIndex }.sortedBy { it.cost }
                candidate === bestTrack.first() && candidate === bestFace.first() &&
                    (bestTrack.size == 1 || bestTrack[1].cost - candidate.cost >= 0.20) &&
                    (bestFace.size == 1 || bestFace[1].cost - candidate.cost >= 0.20)
            }.minByOrNull { it.cost } ?: break
            pairs += globalUnique.track to globalUnique.faceIndex
            availableTracks.remove(globalUnique.track)
            availableFaces.remove(globalUnique.faceIndex)
        }
        pairs.forEach { (track, faceIndex) ->
            val current = faces[faceIndex]
            val delta = frame.elapsedMs - track.lastSeenElapsedMs
            // Time is credited only when the track was matched in the previous frame and the gap
            // is positive and within maxSampleGapMs. After a missed frame or a long gap, the
            // interval counts toward neither presence nor attention.
            if (track.previousFrameObserved && delta in 1..config.maxSampleGapMs) {
                track.presenceMs += delta
                // Attention needs both ends of the interval to be attentive, so a single attentive
                // frame adds nothing.
                if (track.observation.attentive() && current.attentive()) track.attentionMs += delta
            }
            track.lastSeenElapsedMs = frame.elapsedMs
            track.observation = current
            track.previousFrameObserved = true
        }
        // Unmatched tracks keep their last observation and lastSeen time until closeStale removes
        // them after the absence timeout.
        availableTracks.forEach { it.previousFrameObserved = false }
        availableFaces.forEach {
            // Unmatched faces start new tracks with a random ID. Their start times come from this
            // frame, so a first frame contributes no presence.
            val id = UUID.randomUUID().toString()
            tracks[id] = Track(id, frame.elapsedMs, frame.wallMs, frame.elapsedMs, faces[it])
        }
        return completed
    }

    fun tick(elapsedMs: Long, wallMs: Long): List<SessionRecord> {
        require(elapsedMs >= 0)
        if (elapsedMs < latestTickElapsedMs) return emptyList()
        latestTickElapsedMs = elapsedMs
        return closeStale(elapsedMs)
    }

    /** Returns a record with reason "active" for every currently qualifying track. */
    fun activeSessionSnapshots(): List<SessionRecord> =
        tracks.values.filter(::qualifies).map { it.record("active") }

    fun stop(reason: String = "stopped"): List<SessionRecord> {
        require(reason.isNotBlank())
        val completed = tracks.values.filter(::qualifies).map { it.record(reason) }
        tracks.clear()
        // Resetting both watermarks lets the tracker accept timestamps from a restarted clock.
        latestFrameElapsedMs = Long.MIN_VALUE
        latestTickElapsedMs = Long.MIN_VALUE
        return completed
    }

    private fun closeStale(now: Long): List<SessionRecord> {
        // Expiry is measured from the last matched frame; a track is dropped when the gap reaches
        // the timeout exactly.
        val expired = tracks.values.filter { now - it.lastSeenElapsedMs >= config.absenceTimeoutMs }
        // Tracks below minDwellMs presence are discarded without producing a record.
        val completed = expired.filter(::qualifies).map { it.record("observation_timeout") }
        expired.forEach { tracks.remove(it.id) }
        return completed
    }

    private fun qualifies(track: Track) = track.presenceMs >= config.minDwellMs

    private fun Track.record(reason: String) = SessionRecord(
        id = id,
        startedAtMs = startedWallMs,
        endedAtMs = startedWallMs + (lastSeenElapsedMs - startedElapsedMs),
        presenceMs = presenceMs,
        attentionMs = attentionMs,
        endReason = reason,
    )

    fun FaceObservation.attentive() =
        abs(yaw) <= config.yawLimitDegrees && abs(pitch) <= config.pitchLimitDegrees
    private fun valid(face: FaceObservation) = with(face) {
        centerX.isFinite() && centerY.isFinite() && width.isFinite() && height.isFinite() &&
            yaw.isFinite() && pitch.isFinite() &&
        centerX in 0f..1f && centerY in 0f..1f && width in 0f..1f && height in 0f..1f &&
            width > 0f && height > 0f
    }

    // Returns null when the size changes more than twofold or the center moves more than 0.75
    // face diagonals; otherwise a cost where lower means a closer match.
    private fun associationCost(old: FaceObservation, observation: FaceObservation): Double? {
        val widthRatio = observation.width / old.width
        val heightRatio = observation.height / old.height
        // The ratio ranges are inclusive, so exactly half or double the size still matches.
        if (widthRatio !in 0.5f..2.0f || heightRatio !in 0.5f..2.0f) return null
        // The scale uses the smaller diagonal, floored at 0.08, so tiny faces are not matched
        // across large jumps. Example: a 0.03 by 0.04 face has diagonal 0.05, so scale is 0.08 and
        // the center may move at most 0.06.
        val scale = max(0.08, min(hypot(old.width.toDouble(), old.height.toDouble()), hypot(observation.width.toDouble(), observation.height.toDouble())))
        val distance = hypot((old.centerX - observation.centerX).toDouble(), (old.centerY - observation.centerY).toDouble()) / scale
        if (distance > 0.75) return null
        // Size change is weighted at 0.10 per unit of log ratio, so a face that doubles in width
        // adds about 0.069 while distance dominates the cost.
        return abs(ln(widthRatio.toDouble())) * 0.10 + distance + abs(ln(heightRatio.toDouble())) * 0.10
    }
}
