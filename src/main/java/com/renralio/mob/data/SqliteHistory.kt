/*
 * Keeps a per-machine cache of conversations and their turns in two SQLite tables, serving
 * HistoryStore's suspend calls on a single-threaded IO dispatcher. Every call goes through db,
 * which opens the database through Helper and turns SQLite errors into a fallback value. save
 * writes a conversation head and its turns in one transaction, then refreshes that conversation's
 * cached size with resize and calls evict. evict compares total, the sum of those cached sizes,
 * against limit and trims down to target. load returns a page of turns oldest-first, along with
 * the seq and cursor of the first stored turn.
 */
package com.renralio.mob.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.renralio.mob.viewmodel.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Local cache of conversations in a SQLite file, by default under noBackupFilesDir.
// A schema change rebuilds the tables instead of migrating them.
// Past limit bytes eviction starts, and runs down to target.
class SqliteHistory(
  context: Context,
  file: File = File(context.noBackupFilesDir, "history.sqlite"),
  private val limit: Long = 500L * 1024 * 1024,
  private val target: Long = 450L * 1024 * 1024,
) : HistoryStore {
  private val path = file
  private val helper = Helper(context, file.path)
  /**
   * Parallelism of one makes every db block run alone, so a save's transaction and its eviction
   * never interleave with another call's statements.
   */
  private val io = Dispatchers.IO.limitedParallelism(1)

  // SQLite errors are logged and yield the fallback; a corrupt file is deleted.
  private suspend fun <T> db(fallback: T, block: (SQLiteDatabase) -> T): T = withContext(io) {
    try {
      block(helper.writableDatabase)
    } catch (e: SQLiteException) {
      Log.error("local copy of conversations: ${e.message}")
      if (e is SQLiteDatabaseCorruptException) {
        helper.close()
        // The next call's writableDatabase opens a fresh file, and onCreate builds empty tables in
        // it.
        SQLiteDatabase.deleteDatabase(path)
      }
      fallback
    }
  }

  /**
   * before is an exclusive seq bound, and null asks for the newest page. The result is null when
   * the head row is missing or its JSON does not parse.
   */
  override suspend fun load(machine: String, id: String, before: Long?, limit: Int): SavedConversation? =
    db(null) { db ->
      val (head, rev) = db.rawQuery(
        "SELECT session, sync_rev FROM conversations WHERE machine = ? AND id = ?",
        arrayOf(machine, id),
      ).use { if (it.moveToFirst()) it.getString(0) to it.getLong(1) else return@db null }
      val session = runCatching { ApiClient.gson.fromJson(head, Session::class.java) }.getOrNull() ?: return@db null
      // Opening a conversation (not paging back in it) makes it the most
      // recently opened one, which eviction reaches last.
      if (before == null) db.execSQL(
        "UPDATE conversations SET opened_at = (SELECT COALESCE(MAX(opened_at), 0) + 1 FROM conversations) WHERE machine = ? AND id = ?",
        arrayOf(machine, id),
      )
      // This is the first turn of the whole stored conversation, not of the page, so a page can be
      // checked against the start of stored history.
      val oldest = db.rawQuery(
        "SELECT seq, cursor FROM turns WHERE machine = ? AND conversation = ? ORDER BY seq LIMIT 1",
        arrayOf(machine, id),
      ).use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null }
      val rows = db.rawQuery(
        "SELECT data FROM turns WHERE machine = ? AND conversation = ? AND seq < ? ORDER BY seq DESC LIMIT ?",
        arrayOf(machine, id, (before ?: Long.MAX_VALUE).toString(), limit.toString()),
      ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
      // A row that fails to parse is skipped.
      val turns = rows.mapNotNull { runCatching { ApiClient.gson.fromJson(it, StoredTurn::class.java) }.getOrNull() }
      SavedConversation(session, rev, oldest?.first, oldest?.second, turns.reversed())
    }

  /**
   * Heads that fail to parse are dropped, and no order is imposed on the result.
   */
  override suspend fun list(machine: String): List<Session> = db(emptyList()) { db ->
    db.rawQuery(
      "SELECT session FROM conversations WHERE machine = ?",
      arrayOf(machine),
    ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
      .mapNotNull { runCatching { ApiClient.gson.fromJson(it, Session::class.java) }.getOrNull() }
  }

  override suspend fun save(
    machine: String,
    session: Session,
    syncRev: Long,
    turns: List<StoredTurn>,
    cursors: Map<String, String>,
    replace: Boolean,
    keep: Set<String>,
  ) = db(Unit) { db ->
      db.beginTransaction()
      try {
        val head = ContentValues().apply {
          // messages are cleared before storing, and resize later measures this same JSON.
          put("session", ApiClient.gson.toJson(session.copy(messages = null)))
          put("sync_rev", syncRev)
        }
        if (db.update("conversations", head, "machine = ? AND id = ?", arrayOf(machine, session.id)) == 0) {
          db.execSQL(
            """INSERT INTO conversations (machine, id, session, sync_rev, opened_at, size)
               VALUES (?, ?, ?, ?, (SELECT COALESCE(MAX(opened_at), 0) + 1 FROM conversations), 0)""",
            arrayOf(machine, session.id, head.getAsString("session"), syncRev),
          )
        }
        // A replacing save drops the stored turns first.
        if (replace) db.execSQL(
          "DELETE FROM turns WHERE machine = ? AND conversation = ?",
          arrayOf(machine, session.id),
        )
        for (turn in turns) {
          val data = ApiClient.gson.toJson(turn)
          val key = arrayOf(machine, session.id, turn.task.id)
          val existing = db.rawQuery(
            "SELECT rev, cursor FROM turns WHERE machine = ? AND conversation = ? AND id = ?",
            key,
          ).use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null }
          // A stored row with a higher rev is kept as it is.
          if (existing != null && existing.first > (turn.task.rev ?: 0L)) continue
          val row = ContentValues().apply {
            // A missing seq or rev is stored as 0, which also decides ordering and the rev check
            // above.
            put("seq", turn.task.seq ?: 0L)
            put("rev", turn.task.rev ?: 0L)
            // size counts the UTF-8 bytes of the JSON, and these values feed resize and evict.
            put("size", data.toByteArray().size)
            // A cursor missing from cursors, or mapped to null, falls back to the stored one, so a
            // save never clears a cursor.
            put("cursor", cursors[turn.task.id] ?: existing?.second)
            put("data", data)
          }
          if (existing != null) {
            db.update("turns", row, "machine = ? AND conversation = ? AND id = ?", key)
            continue
          }
          // Key columns are added only for inserts, because an update matches on them through key.
          row.put("machine", machine); row.put("conversation", session.id); row.put("id", turn.task.id)
          db.insertOrThrow("turns", null, row)
        }
        // Running resize inside the transaction keeps the head's size in step with the committed
        // turns.
        resize(db, machine, session.id)
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
      // Eviction runs only after the write transaction has committed.
      evict(db, machine, keep)
    }

  private fun evict(db: SQLiteDatabase, protectMachine: String, protect: Set<String>) {
    var total = total(db)
    // Example with the defaults: at 510 MB eviction starts and frees about 60 MB to reach 450 MB.
    // At or below 500 MB nothing happens.
    if (total <= limit) return
    // Least recently opened conversations go first; the ones in protect on
    // this machine are exempt.
    val threads = db.rawQuery(
      """SELECT c.machine, c.id, SUM(t.size) FROM conversations c
         JOIN turns t ON t.machine = c.machine AND t.conversation = c.id
         GROUP BY c.machine, c.id ORDER BY c.opened_at""",
      null,
    ).use { c -> generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getLong(2)) else null }.toList() }
      .filterNot { it.first == protectMachine && it.second in protect }
    // All deletions of one eviction pass commit together.
    db.beginTransaction()
    try {
      for ((i, thread) in threads.withIndex()) {
        if (total <= target) break
        val (machine, id, threadSize) = thread
        // threads is ordered by opened_at, so the last entry is the most recently opened
        // conversation left unprotected. The JOIN leaves out conversations that have no turns.
        if (i < threads.size - 1) {
        // Every conversation but the last one is dropped whole.
        db.execSQL("DELETE FROM turns WHERE machine = ? AND conversation = ?", arrayOf(machine, id))
        // Only the turn bytes are subtracted, because the head row stays and its session size
        // still counts in total.
        total -= threadSize
      } else {
        // The last one loses its oldest turns until the total is under target
        // and the first remaining turn carries a cursor.
        val turns = db.rawQuery(
          "SELECT id, size, cursor IS NOT NULL FROM turns WHERE machine = ? AND conversation = ? ORDER BY seq",
          arrayOf(machine, id),
        ).use { c -> generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getLong(1), c.getInt(2) != 0) else null }.toList() }
        var cut = 0
        // Example: turns of 40, 30 and 50 bytes with cursors false, true, true, and a total 50
        // over target. The first cut leaves it 10 over, the second brings it 20 under, and the
        // third has a cursor, so cut stops at 2. If no turn has a cursor, every turn goes.
        while (cut < turns.size && (total > target || !turns[cut].third)) { total -= turns[cut].second; cut++ }
        for (t in turns.take(cut)) db.execSQL(
          "DELETE FROM turns WHERE machine = ? AND conversation = ? AND id = ?",
          arrayOf(machine, id, t.first),
        )
      }
      // A conversation left without turns has its sync_rev reset.
      db.execSQL(
        """UPDATE conversations SET sync_rev = 0 WHERE machine = ?1 AND id = ?2
           AND NOT EXISTS (SELECT 1 FROM turns WHERE machine = ?1 AND conversation = ?2)""",
        arrayOf(machine, id),
      )
      // Each handled conversation's size is recomputed from its remaining turns, so the next total
      // reads the reduced value.
      resize(db, machine, id)
      }
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Turns go before heads. A null id wipes everything stored for the machine.
   */
  override suspend fun remove(machine: String, id: String?) = db(Unit) { db ->
    if (id != null) {
      db.execSQL("DELETE FROM turns WHERE machine = ? AND conversation = ?", arrayOf(machine, id))
      db.execSQL("DELETE FROM conversations WHERE machine = ? AND id = ?", arrayOf(machine, id))
    } else {
      db.execSQL("DELETE FROM turns WHERE machine = ?", arrayOf(machine))
      db.execSQL("DELETE FROM conversations WHERE machine = ?", arrayOf(machine))
    }
  }

  override suspend fun prune(machine: String, ids: Set<String>) {
    val cached = db(emptyList()) { db ->
      db.rawQuery("SELECT id FROM conversations WHERE machine = ?", arrayOf(machine))
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    }
    // The ids are read first. Each removal then runs as its own db call, so an error partway
    // leaves earlier removals in place.
    for (id in cached) if (id !in ids) remove(machine, id)
  }

  override suspend fun clear() = db(Unit) { db ->
    db.execSQL("DELETE FROM turns")
    db.execSQL("DELETE FROM conversations")
    // VACUUM shrinks the file after the mass delete. It runs outside any transaction, which SQLite
    // requires.
    db.execSQL("VACUUM")
  }

  /**
   * This is the summed cached size, not the file size on disk.
   */
  override suspend fun size(): Long = db(0) { db -> total(db) }

  /**
   * total is only as accurate as the last resize of each conversation.
   */
  private fun total(db: SQLiteDatabase) =
    db.rawQuery("SELECT COALESCE(SUM(size), 0) FROM conversations", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

  /**
   * ?1 and ?2 reuse the two bound arguments. CAST AS BLOB makes length count bytes, not
   * characters.
   */
  private fun resize(db: SQLiteDatabase, machine: String, id: String) = db.execSQL(
    """UPDATE conversations SET size = length(CAST(session AS BLOB))
       + (SELECT COALESCE(SUM(size), 0) FROM turns WHERE machine = ?1 AND conversation = ?2)
       WHERE machine = ?1 AND id = ?2""",
    arrayOf(machine, id),
  )

  /**
   * The stored version is compared with SCHEMA, and any mismatch in either direction runs rebuild.
   */
  private class Helper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, SCHEMA) {
    override fun onCreate(db: SQLiteDatabase) {
      db.execSQL(
        """CREATE TABLE conversations (
             machine TEXT NOT NULL, id TEXT NOT NULL, session TEXT NOT NULL, sync_rev INTEGER NOT NULL,
             opened_at INTEGER NOT NULL, size INTEGER NOT NULL, PRIMARY KEY (machine, id))""",
      )
      db.execSQL(
        """CREATE TABLE turns (
             machine TEXT NOT NULL, conversation TEXT NOT NULL, id TEXT NOT NULL, seq INTEGER NOT NULL,
             rev INTEGER NOT NULL, size INTEGER NOT NULL, cursor TEXT, data TEXT NOT NULL,
             PRIMARY KEY (machine, conversation, id))""",
      )
      // The index covers the machine, conversation and seq filtering and ordering used by load and
      // evict.
      db.execSQL("CREATE INDEX turns_seq ON turns (machine, conversation, seq)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = rebuild(db)
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = rebuild(db)

    // A rebuild drops all cached data, so the cache refills only through later saves.
    private fun rebuild(db: SQLiteDatabase) {
      db.execSQL("DROP TABLE IF EXISTS turns")
      db.execSQL("DROP TABLE IF EXISTS conversations")
      onCreate(db)
    }
  }

  private companion object {
    /**
     * Changing this value wipes every existing cache on its next open.
     */
    const val SCHEMA = 1
  }
}
