/*
 * One time span in milliseconds; nothing here enforces that start precedes end.
 */
package com.zaltania.audience.core

data class CoverageInterval(
    val startedAtMs: Long,
    val endedAtMs: Long
)
