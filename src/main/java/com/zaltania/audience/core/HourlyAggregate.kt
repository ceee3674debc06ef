/*
 * Hour summary holding a start time, label, session count and three duration totals.
 */
package com.zaltania.audience.core

data class HourlyAggregate(
    val startedAtMs: Long,
    val hourLabel: String,
    val sessions: Int,
    val presenceMs: Long,
    val attentionMs: Long,
    val monitoredMs: Long
)
