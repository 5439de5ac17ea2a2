/*
 * Tests the transfer helpers, none of which need a network: uploadLocation resolves a path against
 * the base URL, checkDownloadRange checks a ranged reply against the request, and fileDigest and
 * joinRemote are also covered. Each accepted input is paired with inputs that must throw
 * IOException.
 */
package com.renralio.mob.data

import java.io.File
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FileTransferRulesTest {
    private val base = "http://127.0.0.1:9000/mob/".toHttpUrl()

    @Test fun uploadsStayOnTheBaseOriginUnderFileUploads() {
        // A relative path resolves under the base's /mob/ path.
        assertEquals("http://127.0.0.1:9000/mob/file-uploads/u1", uploadLocation(base, "file-uploads/u1").toString())
        // An absolute URL is accepted only with the base's scheme, host, port and path prefix.
        assertEquals("http://127.0.0.1:9000/mob/file-uploads/u1", uploadLocation(base, "http://127.0.0.1:9000/mob/file-uploads/u1").toString())
        // The third argument allows the bare file-uploads/ collection, which the loop shows is
        // rejected without it.
        assertEquals("http://127.0.0.1:9000/mob/file-uploads/", uploadLocation(base, "file-uploads/", true).toString())
        // Each case breaks one rule: another port, scheme or host, a path outside file-uploads,
        // dot segments, a nested path, and the bare collection.
        for (url in listOf(
            "http://127.0.0.1:9001/mob/file-uploads/u1",
            "https://127.0.0.1:9000/mob/file-uploads/u1",
            "http://evil.example/mob/file-uploads/u1",
            "http://127.0.0.1:9000/mob/files/u1",
            "file-uploads/u1/../../files/a",
            "file-uploads/a/b",
            "file-uploads/",
        )) assertThrows(url, IOException::class.java) { uploadLocation(base, url) }
    }

    @Test fun rangedReplyMustMatchWhatWasAsked() {
        // A 206 reply with Content-Range bytes 0-9/20 matches a request for bytes 0 to 9 of 20;
        // the next three cases each change one value: status 200, total 21, start 1.
        checkDownloadRange(206, "bytes 0-9/20", "\"e1\"", "\"e1\"", 0, 9, 20)
        assertThrows(IOException::class.java) { checkDownloadRange(200, "bytes 0-9/20", "\"e1\"", "\"e1\"", 0, 9, 20) }
        assertThrows(IOException::class.java) { checkDownloadRange(206, "bytes 0-9/21", "\"e1\"", "\"e1\"", 0, 9, 20) }
        assertThrows(IOException::class.java) { checkDownloadRange(206, "bytes 1-9/20", "\"e1\"", "\"e1\"", 0, 9, 20) }
        // Differing ETags mean the file changed between requests, and this case has its own
        // message telling the user what to do.
        assertEquals("Remote file changed. Cancel and download the new version.",
            assertThrows(IOException::class.java) { checkDownloadRange(206, "bytes 0-9/20", "\"e2\"", "\"e1\"", 0, 9, 20) }.message)
    }

    @Test fun digestIsLowercaseSha256Hex() {
        val f = File.createTempFile("digest", ".txt").apply { writeText("abc"); deleteOnExit() }
        // Expects the SHA-256 of "abc" as 64 lowercase hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", fileDigest(f))
        // No second slash is added when the parent already ends in one, and an empty parent gives
        // the child alone.
        assertEquals("a/b", joinRemote("a/", "b"))
        assertEquals("b", joinRemote("", "b"))
    }
}
