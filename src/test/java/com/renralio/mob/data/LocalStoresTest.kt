/*
 * Tests two on-device stores under Robolectric. SqliteHistory saves turns per pair of keys and
 * pages them by seq, checks revisions, and is pruned, removed and cleared. SecretStore writes a
 * value to shared preferences in sealed form and reads it back through a new store object. The
 * history test runs its steps in order on one database file, so each assertion sees what the
 * earlier saves left.
 */
package com.renralio.mob.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import keystore.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The session carries one message so that the later assertNull on page.session.messages shows
     * the stored session has no messages.
     */
    private fun session(id: String) = Session(id, "T $id", "r", null, null, "done", false, false, false, null, null,
        listOf(Message("m", "t", "user", "kept out of storage", null)))

    /**
     * rev defaults to 1, so a later save of the same seq with rev 0 is older and one with rev 2 is
     * newer.
     */
    private fun turn(seq: Long, rev: Long = 1, text: String = "turn $seq") = StoredTurn(
        Task("t$seq", "s1", "r", text, null, null, "done", null, null, null, null, null, null, null, null, null, null, null, rev = rev, seq = seq),
        listOf(Message("m$seq", "t$seq", "assistant", text, null)), emptyList(), emptyList(),
    )

    @Test fun sqliteHistoryKeepsPagesRevisionsAndSizes() = runBlocking {
        val h = SqliteHistory(context, File(context.cacheDir, "h.sqlite"))
        // Five turns with seq 1 to 5 under m1/s1, sync revision 7 and cursor c1 for t1; the m1/s2
        // and m2/s1 saves reuse ids under other keys to show the keys stay apart.
        h.save("m1", session("s1"), 7, (1L..5).map { turn(it) }, mapOf("t1" to "c1"), replace = false, keep = emptySet())
        h.save("m1", session("s2"), 1, listOf(turn(1)), emptyMap(), false, emptySet())
        h.save("m2", session("s1"), 1, listOf(turn(1)), emptyMap(), false, emptySet())

        // before = 4 with limit 2 takes the two highest seq below 4, returned ascending as 2 and
        // 3, while oldest still reports seq 1, which is off the page.
        val page = h.load("m1", "s1", before = 4, limit = 2)!!
        assertEquals(listOf(2L, 3L), page.turns.map { it.task.seq })
        assertEquals(7L, page.syncRev)
        assertEquals(1L, page.oldest)
        assertEquals("c1", page.cursor)
        assertNull(page.session.messages)
        // With no before bound the page is the newest two turns, 4 and 5.
        assertEquals(listOf(4L, 5L), h.load("m1", "s1", null, 2)!!.turns.map { it.task.seq })

        // An older revision never overwrites a newer one; a newer one does.
        h.save("m1", session("s1"), 8, listOf(turn(5, rev = 0, text = "stale")), emptyMap(), false, emptySet())
        h.save("m1", session("s1"), 8, listOf(turn(4, rev = 2, text = "fresh")), emptyMap(), false, emptySet())
        // Turn 5 keeps its text against the rev 0 save, while turn 4 takes "fresh" from rev 2.
        val newest = h.load("m1", "s1", null, 2)!!.turns.map { it.task.prompt }
        assertEquals(listOf("fresh", "turn 5"), newest)

        assertTrue(h.size() > 0)
        // Only m1's sessions outside the set are dropped, so s2 goes and m2 keeps its session
        // until remove drops the whole key.
        h.prune("m1", setOf("s1"))
        assertEquals(listOf("s1"), h.list("m1").map { it.id })
        assertEquals(1, h.list("m2").size)
        h.remove("m2")
        assertEquals(0, h.list("m2").size)
        h.clear()
        assertNull(h.load("m1", "s1", null, 5))
        assertEquals(0L, h.size())
    }

    @Test fun secretStoreSealsAndReadsBack() {
        AndroidKeyStoreStandIn.install()
        val store = SecretStore(context)
        assertTrue(store.set(SecretStore.token("m1"), "secret-token"))
        // Reads the stored form straight from preferences to check that the plaintext is not
        // written as is.
        val raw = context.getSharedPreferences("mob.secrets", Context.MODE_PRIVATE).getString("m1.token", null)!!
        assertTrue(':' in raw && "secret-token" !in raw)
        // A fresh store reads through the cipher, not the cache.
        assertEquals("secret-token", SecretStore(context).get("m1.token"))
        store.delete("m1.token")
        assertNull(SecretStore(context).get("m1.token"))
    }
}
