/*
 * Integration tests that start a mobd server from stubs in a temporary directory and pair with it
 * over OkHttp. One test uses the issued token to create a task, follow its event stream to a
 * terminal status and then unpair, after which the token is refused. The other checks that each
 * kind of pairing failure surfaces as its own message. Each test gets a fresh server and
 * directory, which are stopped and deleted after it.
 */
package com.renralio.mob.data

import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The data layer against stubs/mobd: pairing, unpairing, and a task followed to its reply. Under
 * the app's host, since coroutines look for Android classes that a plain JVM can't initialise.
 */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val dir = Files.createTempDirectory("mobd")
    private val server = mobd.Mobd.start(0, dir, false)
    private val http = OkHttpClient()

    /**
     * Runs after each test so that servers and temporary directories don't pile up.
     */
    @After fun stop() {
        server.stop()
        dir.toFile().deleteRecursively()
    }

    /**
     * Runs the suspending pair inside runBlocking and returns the message of the PairException it
     * must throw.
     */
    private fun failure(link: PairLink, name: String = "phone") =
        assertThrows(PairException::class.java) { runBlocking { pair(link, name, http) } }.message

    @Test fun pairsFollowsATaskAndUnpairs() = runBlocking {
        val link = PairLink.parse(server.newPairingLink())
        // The name is padded with spaces, and pairing still succeeds.
        val paired = pair(link, "  phone  ", http)
        assertEquals(server.serverId(), paired.serverId)
        val client = ApiClient(link.origin, paired.token)
        assertTrue(client.api.getHealth().ok)

        val task = client.api.createTask(CreateTaskRequest("hello there"))
        // after=0 reads the stream from its start; each SSE event's data is parsed into a
        // TaskEvent and paired with its event type, and empty data parses as an empty object
        // rather than as no value.
        val events = client.streamClient.sse(client.url("tasks/${task.id}/events?after=0"))
            .map { ApiClient.gson.fromJson(it.data.ifEmpty { "{}" }, TaskEvent::class.java) to it.type }
        var reply = ""
        // Keeps the last assistant message seen, and first stops collecting at the first status
        // event whose status is terminal.
        events.onEach { (ev, type) -> if (type == "message" && ev.role == "assistant") reply = ev.message.orEmpty() }
            .first { (ev, type) -> type == "status" && Status.terminal(ev.status) }
        assertTrue(reply, "hello there" in reply)
        assertEquals(Status.SUCCEEDED, client.api.getTask(task.id).status)

        // Once unpaired, the same token is refused, so getHealth throws UnauthorizedException.
        assertEquals(UnpairResult.Removed, unpair(link.origin, paired.token, http))
        val e = assertThrows(UnauthorizedException::class.java) { runBlocking { client.api.getHealth() } }
        assertTrue(e.isUnauthorized())
    }

    @Test fun pairingFailuresReadAsTheirCause() {
        val link = PairLink.parse(server.newPairingLink())
        // This spends the invite, so pairing the same link again must fail as used.
        runBlocking { pair(link, "phone", http) }
        assertEquals("This invite is invalid, expired or already used. Run mobd link on the office computer again.", failure(link))
        assertEquals(
            "The office computer answered with a different server ID than the link. Run mobd link again on the right computer.",
            failure(PairLink.parse(server.newPairingLink()).copy(serverId = "other")),
        )
        // 200 characters are over the name limit, and pairing fails with the message
        // deviceNameError gives for it.
        assertEquals("The name is too long", failure(PairLink.parse(server.newPairingLink()), "x".repeat(200)))
        // A closed pairing (404 pairing_closed) reads as a spent invite, not as an old mobd.
        val late = PairLink.parse(server.newPairingLink())
        // The invite was issued before pairing closed, so it is still unspent when the server
        // stops pairing.
        server.closePairing()
        assertEquals("This invite is invalid, expired or already used. Run mobd link on the office computer again.", failure(late))
    }
}
