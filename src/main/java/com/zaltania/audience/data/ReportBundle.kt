/*
 * Groups the three files from one report run, listed in order by files.
 */
package com.zaltania.audience.data

import java.io.File

data class ReportBundle(val html: File, val sessions: File, val hourly: File) {
    val files: List<File> get() = listOf(html, sessions, hourly)
}
