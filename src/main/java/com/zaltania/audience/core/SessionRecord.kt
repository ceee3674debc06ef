/*
 * One session's id, start and end, presence and attention totals, and end reason.
 */
package com.zaltania.audience.core

data class SessionRecord(
    val id: String,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val presenceMs: Long,
    val attentionMs: Long,
    val endReason: String
)
