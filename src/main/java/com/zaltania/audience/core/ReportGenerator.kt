/*
 * Builds audience reports from session records and camera coverage intervals. It produces three
 * outputs: a semicolon-separated CSV of sessions, an hourly CSV, and a self-contained Portuguese
 * HTML page. The hourly CSV and the HTML both take their per-hour rows from aggregateHourly. That
 * method counts each session in the local hour it started, spreads its presence and attention over
 * the hours between entry and last detection in proportion to elapsed time, and adds the union of
 * coverage intervals per hour. splitByHour cuts any span at local hour starts and at zone offset
 * transitions, so each piece belongs to exactly one hour key. The object holds no mutable state,
 * only formatters and a locale.
 */
package com.zaltania.audience.core

import java.math.BigInteger
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object ReportGenerator {
    /**
     * The XXX field prints the offset as e.g. "-03:00", or "Z" when the offset is zero;
     * milliseconds are kept so that sessions starting within one second stay ordered.
     */
    private val timestampFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss.SSS XXX")
    /**
     * Has no offset field; aggregateHourly appends the offset itself so that repeated local hours
     * stay distinguishable.
     */
    private val hourFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    /**
     * Used by seconds() so that decimals use a comma, e.g. 1500 ms becomes "1,500".
     */
    private val ptBr = Locale("pt", "BR")

    /**
     * Writes one row per record in start order, with times rendered in the given zone. Presence
     * and attention are written as stored apart from clamping negatives to zero; unlike the hourly
     * totals, attention is not capped at presence here.
     */
    fun sessionsCsv(records: List<SessionRecord>, zone: ZoneId): String = buildString {
        appendCsvRow(
            listOf("ID aleatório da visita", "Entrada", "Última detecção", "Presença observada (s-pessoa)",
                "Atenção estimada (s-pessoa)", "Encerramento", "Fuso")
        )
        // sortedBy is stable, so records with the same start keep their input order.
        records.sortedBy { it.startedAtMs }.forEach { record ->
            appendCsvRow(
                listOf(
                    record.id,
                    record.startedAtMs.timestamp(zone),
                    record.endedAtMs.timestamp(zone),
                    record.presenceMs.seconds(),
                    record.attentionMs.seconds(),
                    record.endReason.reasonLabel(),
                    zone.id
                )
            )
        }
    }

    /**
     * Writes one row per hour bucket returned by aggregateHourly. Hours with no session start, no
     * spread time and no coverage produce no row.
     */
    fun hourlyCsv(records: List<SessionRecord>, zone: ZoneId, coverage: List<CoverageInterval> = emptyList()): String =
        buildString {
            appendCsvRow(
                listOf(
                    "Hora local e UTC", "Visitas iniciadas", "Presença estimada na hora (s-pessoa)",
                    "Atenção estimada na hora (s-pessoa)", "Câmera analisada (s)", "Fuso", "Método de distribuição"
                )
            )
            aggregateHourly(records, zone, coverage).forEach { row ->
                appendCsvRow(
                    listOf(
                        row.hourLabel, row.sessions.toString(), row.presenceMs.seconds(),
                        row.attentionMs.seconds(), row.monitoredMs.seconds(), zone.id,
                        "Durações da visita distribuídas proporcionalmente entre entrada e última detecção"
                    )
                )
            }
        }

    /**
     * Returns buckets sorted by the instant the hour starts. Across all buckets, summed presence
     * equals the clamped presence of all records, so the HTML totals agree with the rows.
     */
    fun aggregateHourly(
        records: List<SessionRecord>,
        zone: ZoneId,
        coverage: List<CoverageInterval> = emptyList()
    ): List<HourlyAggregate> {
        // Keys include the offset, so a local hour repeated at a backward clock change becomes two
        // separate buckets.
        val buckets = linkedMapOf<HourKey, MutableHour>()
        fun bucket(key: HourKey) = buckets.getOrPut(key) { MutableHour() }
        records.forEach { record ->
            val started = Instant.ofEpochMilli(record.startedAtMs)
            // The visit is counted only in its entry hour, however many hours it spans.
            bucket(started.hourKey(zone)).sessions += 1
            val presence = record.presenceMs.coerceAtLeast(0)
            // Presence 5000 with attention 7000 becomes attention 5000; a negative presence
            // becomes 0 before this cap is applied.
            val attention = record.attentionMs.coerceIn(0, presence)
            // With no positive span there is nothing to split (splitByHour would return an empty
            // list), so all time goes to the entry hour.
            if (record.endedAtMs <= record.startedAtMs) {
                val target = bucket(started.hourKey(zone))
                target.presenceMs += presence
                target.attentionMs += attention
                return@forEach
            }

            // Each piece gets its cumulative floor share minus what was already allocated, so
            // rounding never drifts. The pieces sum to the full duration, so the last share equals
            // the total. Example: presence 1000 over three 1000 ms pieces gives cumulative values
            // 333, 666 and 1000, and therefore increments of 333, 333 and 334.
            val pieces = splitByHour(record.startedAtMs, record.endedAtMs, zone)
            val duration = record.endedAtMs - record.startedAtMs
            var elapsed = 0L
            var allocatedPresence = 0L
            var allocatedAttention = 0L
            pieces.forEach { piece ->
                elapsed += piece.durationMs
                val cumulativePresence = proportional(presence, elapsed, duration)
                val cumulativeAttention = proportional(attention, elapsed, duration)
                val target = bucket(piece.key)
                target.presenceMs += cumulativePresence - allocatedPresence
                target.attentionMs += cumulativeAttention - allocatedAttention
                allocatedPresence = cumulativePresence
                allocatedAttention = cumulativeAttention
            }
        }
        // Merging first keeps overlapping coverage from counting the same camera time twice.
        mergedCoverage(coverage).forEach { interval ->
            splitByHour(interval.startedAtMs, interval.endedAtMs, zone).forEach { piece ->
                bucket(piece.key).monitoredMs += piece.durationMs
            }
        }
        return buckets.entries.sortedBy { it.key.startedAtMs }.map { (key, value) ->
            val zoneLabel = key.offset.id.takeIf { it != "Z" } ?: "+00:00"
            HourlyAggregate(
                key.startedAtMs,
                "${hourFormat.format(key.localHour)} (UTC$zoneLabel)",
                value.sessions,
                value.presenceMs,
                value.attentionMs,
                value.monitoredMs
            )
        }
    }

    /**
     * The card totals use the same clamping as aggregateHourly, and monitored time is summed from
     * the hourly rows, so cards and table agree. Every interpolated string that can hold arbitrary
     * text goes through escapeHtml.
     */
    fun html(
        records: List<SessionRecord>,
        zone: ZoneId,
        label: String = "TX4",
        coverage: List<CoverageInterval> = emptyList()
    ): String {
        val hourly = aggregateHourly(records, zone, coverage)
        val totalPresence = records.sumOf { it.presenceMs.coerceAtLeast(0) }
        val totalAttention = records.sumOf { it.attentionMs.coerceIn(0, it.presenceMs.coerceAtLeast(0)) }
        // Summing the hourly rows reuses the merged union instead of the raw, possibly overlapping
        // intervals.
        val totalMonitored = hourly.sumOf { it.monitoredMs }
        return buildString {
            append("<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            append("<title>Relatório de audiência — ${label.escapeHtml()}</title>")
            append(
                "<style>body{font:16px system-ui,sans-serif;color:#17243a;background:#f4f7fb;margin:0;padding:32px;max-width:1200px;margin-inline:auto}" +
                    "h1{margin:0 0 8px}h2{margin-top:32px}p{line-height:1.55}.muted{color:#526077}" +
                    ".cards{display:grid;grid-template-columns:repeat(auto-fit,minmax(180px,1fr));gap:12px}" +
                    ".card{background:#fff;border:1px solid #d7dfeb;border-radius:10px;padding:18px}" +
                    ".card strong{display:block;font-size:26px;margin-bottom:4px}" +
                    ".table-wrap{overflow:auto;background:#fff;border:1px solid #d7dfeb;border-radius:10px}" +
                    "table{border-collapse:collapse;width:100%;font-size:14px}th,td{text-align:left;padding:12px;border-bottom:1px solid #e1e7f0;white-space:nowrap}" +
                    "th{background:#eaf0f8}td.num,th.num{text-align:right}.note{border-left:4px solid #2c68a0;background:#eaf0f8;padding:12px 18px}" +
                    "footer{margin-top:28px;font-size:13px;color:#526077}@media print{body{padding:0;background:white}.card,.table-wrap{break-inside:avoid}table{font-size:11px}}</style>"
            )
            append("</head><body><h1>Relatório de audiência</h1>")
            append("<p class=\"muted\">${label.escapeHtml()} · Fuso: ${zone.id.escapeHtml()}</p>")
            append("<div class=\"cards\">")
            card("${records.size}", "Visitas registradas")
            card(totalPresence.humanDuration(), "Presença observada (tempo-pessoa)")
            card(totalAttention.humanDuration(), "Atenção estimada (tempo-pessoa)")
            card(totalMonitored.humanDuration(), "Tempo de câmera analisada")
            append("</div><p class=\"note\">Cada visita representa uma sequência temporária de detecções, com duração mínima configurada no aplicativo. Não representa uma pessoa única. A orientação da cabeça em direção à câmera é uma estimativa de atenção; não comprova que a pessoa assistiu à TV nem que a TV estava ligada. Oclusões, posição da câmera e iluminação podem dividir visitas ou causar erros.</p>")
            if (records.isEmpty()) {
                append("<p>Nenhuma visita qualificada foi registrada neste período.</p>")
            }
            // Tests the raw list, so a list containing only zero-length intervals does not show
            // this notice even though covered time is zero.
            if (coverage.isEmpty()) {
                append("<p><strong>Não há intervalos de cobertura registrados neste período.</strong> Ausência de visitas não comprova ausência de pessoas ou funcionamento da câmera.</p>")
            }
            append("<h2>Distribuição por hora</h2>")
            append("<p class=\"muted\">As visitas são contadas na hora de entrada. A presença e a atenção por hora são distribuídas proporcionalmente entre a entrada e a última detecção, pois cada registro guarda os totais da visita. Essa distribuição é uma estimativa e pode alocar tempo a uma oclusão. A cobertura corresponde à união dos intervalos de análise bem-sucedida; interrupções não somam tempo.</p>")
            append("<div class=\"table-wrap\"><table><thead><tr><th>Hora local (UTC)</th><th class=\"num\">Visitas iniciadas</th><th class=\"num\">Presença (s-pessoa)</th><th class=\"num\">Atenção (s-pessoa)</th><th class=\"num\">Câmera analisada (s)</th></tr></thead><tbody>")
            // The numeric cells come from seconds(), which yields only digits and a comma, so they
            // are appended without escaping.
            hourly.forEach { row ->
                append("<tr><td>${row.hourLabel.escapeHtml()}</td><td class=\"num\">${row.sessions}</td><td class=\"num\">${row.presenceMs.seconds()}</td><td class=\"num\">${row.attentionMs.seconds()}</td><td class=\"num\">${row.monitoredMs.seconds()}</td></tr>")
            }
            append("</tbody></table></div>")
            append("<h2>Visitas</h2>")
            append("<div class=\"table-wrap\"><table><thead><tr><th>ID aleatório da visita</th><th>Entrada</th><th>Última detecção</th><th class=\"num\">Presença (s-pessoa)</th><th class=\"num\">Atenção (s-pessoa)</th><th>Encerramento</th></tr></thead><tbody>")
            // The timestamp cells contain only digits, separators and an offset from
            // timestampFormat.
            records.sortedBy { it.startedAtMs }.forEach { record ->
                append(
                    "<tr><td>${record.id.escapeHtml()}</td><td>${record.startedAtMs.timestamp(zone)}</td><td>${record.endedAtMs.timestamp(zone)}</td>" +
                        "<td class=\"num\">${record.presenceMs.seconds()}</td><td class=\"num\">${record.attentionMs.seconds()}</td>" +
                        "<td>${record.endReason.reasonLabel().escapeHtml()}</td></tr>"
                )
            }
            append("</tbody></table></div>")
            append(
                "<footer>Processamento local. Este relatório contém apenas IDs aleatórios de visitas, horários, durações e cobertura da análise. Fotos, vídeos, coordenadas faciais e IDs do detector não são incluídos. " +
                    "Duas pessoas simultâneas podem somar dois segundos-pessoa por segundo de câmera.</footer>"
            )
            append("</body></html>")
        }
    }

    /**
     * Combines the local hour truncated to :00 with the offset in force at that instant;
     * startedAtMs turns the pair back into an instant for sorting.
     */
    private data class HourKey(val localHour: LocalDateTime, val offset: ZoneOffset) {
        val startedAtMs: Long get() = localHour.toInstant(offset).toEpochMilli()
    }

    /**
     * Holds the accumulating totals per bucket; only aggregateHourly mutates it.
     */
    private data class MutableHour(
        var sessions: Int = 0,
        var presenceMs: Long = 0,
        var attentionMs: Long = 0,
        var monitoredMs: Long = 0
    )

    private data class Piece(
        val key: HourKey,
        val durationMs: Long
    )

    /**
     * Taking the offset from the actual instant lets the two occurrences of an overlapped local
     * hour get different keys.
     */
    private fun Instant.hourKey(zone: ZoneId): HourKey {
        val zoned = atZone(zone)
        return HourKey(zoned.toLocalDateTime().truncatedTo(ChronoUnit.HOURS), zoned.offset)
    }

    /**
     * Returns contiguous chronological pieces whose durations sum to endedAtMs minus startedAtMs.
     * Each piece ends at the earliest of three points: the next valid local hour start, the next
     * offset transition or the end of the span.
     */
    private fun splitByHour(startedAtMs: Long, endedAtMs: Long, zone: ZoneId): List<Piece> {
        if (endedAtMs <= startedAtMs) return emptyList()
        val pieces = mutableListOf<Piece>()
        var cursor = Instant.ofEpochMilli(startedAtMs)
        val end = Instant.ofEpochMilli(endedAtMs)
        while (cursor < end) {
            val key = cursor.hourKey(zone)
            var nextBoundary: LocalDateTime = key.localHour.plusHours(1)
            // getValidOffsets gives none in a gap and two in an overlap; keeping the earliest
            // instant after the cursor picks the correct occurrence.
            var boundary = nextBoundary
                .let { local ->
                    zone.rules.getValidOffsets(local).map { local.toInstant(it) }.filter { it > cursor }.minOrNull()
                }
            // Skip local hours that do not exist in this zone (e.g. a DST gap)
            while (boundary == null) {
                nextBoundary = nextBoundary.plusHours(1)
                boundary = zone.rules.getValidOffsets(nextBoundary).map { nextBoundary.toInstant(it) }.filter { it > cursor }.minOrNull()
            }
            // Cuts at an offset change inside an hour, so the remainder gets a key carrying the
            // new offset.
            val transition = zone.rules.nextTransition(cursor)?.instant?.takeIf { it > cursor }
            // end is always in the list, so minOrNull cannot return null here.
            val pieceEnd = listOfNotNull(boundary, transition, end).minOrNull()!!
            pieces += Piece(key, pieceEnd.toEpochMilli() - cursor.toEpochMilli())
            cursor = pieceEnd
        }
        return pieces
    }

    /**
     * Drops intervals with non-positive length, sorts by start, and merges overlapping or touching
     * intervals. Example: [0,10), [5,20) and [20,30) become [0,30). Because copy is used, a merged
     * interval keeps the other fields of its first member.
     */
    private fun mergedCoverage(intervals: List<CoverageInterval>): List<CoverageInterval> {
        val normalized = intervals.filter { it.endedAtMs > it.startedAtMs }.sortedBy { it.startedAtMs }
        if (normalized.isEmpty()) return emptyList()
        val output = mutableListOf<CoverageInterval>()
        var current = normalized.first()
        normalized.drop(1).forEach { next ->
            if (next.startedAtMs <= current.endedAtMs) {
                current = current.copy(endedAtMs = maxOf(current.endedAtMs, next.endedAtMs))
            } else {
                output += current
                current = next
            }
        }
        output += current
        return output
    }

    /**
     * BigInteger keeps total times elapsed from overflowing Long. Division truncates, e.g. 1000 ×
     * 1000 / 3000 = 333. Callers pass only positive durations.
     */
    private fun proportional(total: Long, elapsed: Long, duration: Long): Long =
        BigInteger.valueOf(total)
            .multiply(BigInteger.valueOf(elapsed))
            .divide(BigInteger.valueOf(duration))
            .toLong()

    private fun Long.timestamp(zone: ZoneId): String =
        timestampFormat.format(Instant.ofEpochMilli(this).atZone(zone))

    /**
     * Negatives print as zero with three decimals in pt-BR, e.g. 1234 becomes "1,234".
     */
    private fun Long.seconds(): String =
        String.format(ptBr, "%.3f", maxOf(0L, this) / 1000.0)

    @Suppress("MagicNumber")
    private fun Long.humanDuration(): String {
        val totalSeconds = maxOf(0L, this) / 1000
        return String.format(Locale.ROOT, "%dh %02dm %02ds", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60)
    }

    /**
     * Several codes can share one label; any unknown code is shown as stored.
     */
    private fun String.reasonLabel(): String = when (this) {
        "em_andamento", "active" -> "Em andamento (até a última detecção)"
        "stopped" -> "Monitoramento encerrado"
        "camera_unavailable" -> "Câmera indisponível"
        "storage_error" -> "Erro ao salvar os dados"
        "absence_timeout", "observation_timeout" -> "Sem nova detecção"
        "start_error" -> "Falha ao iniciar o monitoramento"
        "camera_disconnected" -> "Câmera desconectada"
        "service_destroyed" -> "Serviço de monitoramento encerrado"
        "process_interrupted", "crash_recovery" -> "Recuperada após interrupção do aplicativo"
        "processing_error" -> "Erro na análise da câmera"
        else -> this
    }

    /**
     * Both the value and the label are escaped, since the count and duration strings pass through
     * the same path as the text.
     */
    private fun StringBuilder.card(value: String, label: String) {
        append("<div class=\"card\"><strong>")
            .append(value.escapeHtml())
            .append("</strong>")
            .append(label.escapeHtml())
            .append("</div>")
    }

    /**
     * Every field is quoted, inner quotes are doubled and rows end in CRLF, so semicolons and line
     * breaks inside values stay within one field.
     */
    private fun StringBuilder.appendCsvRow(values: List<String>) {
        append(values.joinToString(";") { value ->
            // Prevent spreadsheet applications from interpreting a field as a formula.
            val withoutLeadingControls = value.trimStart { it.isWhitespace() || it.code <= 0x1F }
            // Leading whitespace and control characters are skipped only for the check. The
            // apostrophe is prepended to the unchanged value, so " =1" becomes "' =1".
            val neutralized = if (withoutLeadingControls.firstOrNull() in listOf('=', '+', '-', '@')) "'$value" else value
            "\"${neutralized.replace("\"", "\"\"")}\""
        })
        append("\r\n")
    }

    /**
     * Escapes the five characters that matter in element text and in quoted attribute values; all
     * other characters are copied as is.
     */
    private fun String.escapeHtml(): String = buildString {
        this@escapeHtml.forEach { character ->
            when (character) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(character)
            }
        }
    }
}
