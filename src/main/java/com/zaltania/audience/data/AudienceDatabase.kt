/*
 * Keeps sessions and coverage intervals in a local SQLite file, with every public method
 * synchronized on the instance so calls run one at a time. checkpoint upserts sessions by id and
 * flags the ones still running. recoverInterrupted closes any flagged rows left over from a
 * process that stopped. Coverage rows are keyed by their start time. The range queries clip
 * results to the requested window, and prune and clearAll remove old or all data.
 */
package com.zaltania.audience.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zaltania.audience.core.CoverageInterval
import com.zaltania.audience.core.SessionRecord

/** Persistência local de sessões e coverage. */
class AudienceDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, "audience.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE sessions (
            id TEXT PRIMARY KEY, started_at INTEGER NOT NULL, ended_at INTEGER NOT NULL,
            presence_ms INTEGER NOT NULL, attention_ms INTEGER NOT NULL,
            end_reason TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 0)""")
        // Serves the started_at range filter and ordering in sessions().
        db.execSQL("CREATE INDEX sessions_started ON sessions(started_at)")
        db.execSQL("""CREATE TABLE coverage (
            bucket INTEGER PRIMARY KEY, started_at INTEGER NOT NULL, ended_at INTEGER NOT NULL)""")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Rows still flagged active by an earlier checkpoint become finished with reason
     * process_interrupted. They keep the times and totals of their last checkpoint.
     */
    @Synchronized fun recoverInterrupted() =
        writableDatabase.execSQL("UPDATE sessions SET active=0, end_reason='process_interrupted' WHERE active=1")

    /**
     * One transaction, so either every row of the checkpoint is written or none is. Because ids
     * replace on conflict, a session saved as active and later as finished is overwritten in
     * place.
     */
    @Synchronized fun checkpoint(active: List<SessionRecord>, finished: List<SessionRecord>) {
        val db = writableDatabase; db.beginTransaction()
        try {
            active.forEach { it.put(db, true) }; finished.forEach { it.put(db, false) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private fun SessionRecord.put(db: SQLiteDatabase, active: Boolean) = db.insertWithOnConflict("sessions", null,
        ContentValues().apply {
            put("id", id); put("started_at", startedAtMs); put("ended_at", endedAtMs)
            put("presence_ms", presenceMs); put("attention_ms", attentionMs)
            // Active rows store the placeholder reason em_andamento instead of the record's own
            // endReason.
            put("end_reason", if (active) "em_andamento" else endReason); put("active", if (active) 1 else 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)

    @Synchronized fun addCoverage(start: Long, end: Long) {
        // Drops empty or reversed intervals and any longer than 1500 ms; for example, 1000..2600
        // is 1600 ms and is ignored. A later interval with the same start replaces the earlier
        // one.
        if (end <= start || end - start > 1_500) return
        writableDatabase.insertWithOnConflict("coverage", null, ContentValues().apply {
            put("bucket", start); put("started_at", start); put("ended_at", end)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Grava um intervalo de coverage sem o limite de duração aplicado em addCoverage. */
    @Synchronized fun putCoverage(interval: CoverageInterval) {
        if (interval.endedAtMs <= interval.startedAtMs) return
        writableDatabase.insertWithOnConflict("coverage", null, ContentValues().apply {
            put("bucket", interval.startedAtMs); put("started_at", interval.startedAtMs); put("ended_at", interval.endedAtMs)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Selects by start time in the half-open range [fromMs, untilMs). A session that began before
     * fromMs is left out even if it ran into the window.
     */
    @Synchronized fun sessions(fromMs: Long, untilMs: Long): List<SessionRecord> = buildList {
        readableDatabase.rawQuery("SELECT id,started_at,ended_at,presence_ms,attention_ms,end_reason FROM sessions WHERE started_at>=? AND started_at<? ORDER BY started_at",
            arrayOf(fromMs.toString(), untilMs.toString())).use { c -> while (c.moveToNext()) add(SessionRecord(
            c.getString(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5))) }
    }

    @Synchronized fun coverage(fromMs: Long, untilMs: Long): List<CoverageInterval> = buildList {
        // Keeps intervals that overlap the window and clips them to it. For example, a stored
        // 900..1600 read with the window 1000..2000 returns 1000..1600.
        readableDatabase.rawQuery("SELECT started_at,ended_at FROM coverage WHERE ended_at>? AND started_at<? ORDER BY started_at",
            arrayOf(fromMs.toString(), untilMs.toString())).use { c -> while (c.moveToNext()) add(
            CoverageInterval(maxOf(fromMs, c.getLong(0)), minOf(untilMs, c.getLong(1)))) }
    }

    @Synchronized fun prune(cutoffMs: Long) {
        // Sessions still marked active are kept whatever their end time.
        writableDatabase.delete("sessions", "ended_at<? AND active=0", arrayOf(cutoffMs.toString()))
        writableDatabase.delete("coverage", "ended_at<?", arrayOf(cutoffMs.toString()))
    }

    @Synchronized fun clearAll() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("sessions", null, null)
            db.delete("coverage", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs after the transaction ends, because SQLite does not allow VACUUM inside a
        // transaction. It shrinks the file once the rows are gone.
        db.execSQL("VACUUM")
    }
}
