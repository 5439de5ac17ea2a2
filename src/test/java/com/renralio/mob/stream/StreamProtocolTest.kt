/*
 * Pure JVM tests of the live view's wire helpers, each fed literal input. parseControl and
 * parseIce read server JSON leniently, and openRequest, keyMessage and textMessage build outgoing
 * JSON. parseWsVideo, annexBUnits and parameterSets take binary video frames apart. keyCode and
 * shortcutCode map keys to keyboard event codes, and openFailure turns a failed open into a
 * message. JSON results are compared as parsed trees, so field order and spacing don't count.
 */
package com.renralio.mob.stream

import com.google.gson.JsonParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The wire formats of the live view: control JSON, ICE lists, the open request, video frames, keys. */
class StreamProtocolTest {
    /**
     * Parses into a JsonElement so that comparisons ignore field order and whitespace.
     */
    private fun json(s: String) = JsonParser.parseString(s)
    /**
     * Takes ints so that byte values above 0x7F need no casts; toByte keeps the low eight bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun parseControlReadsEachKindWithMissingFieldsAsZeroOrEmpty() {
        // The missing y reads as 0.0.
        assertEquals(Control.Cursor(0.25, 0.0), parseControl("""{"t":"cursor","x":0.25}"""))
        // A JSON null message reads as an empty string.
        assertEquals(Control.Audio("on", ""), parseControl("""{"t":"audio","state":"on","message":null}"""))
        assertEquals(Control.Ended("bye"), parseControl("""{"t":"ended","message":"bye"}"""))
        // A blank ended message falls back to a fixed text.
        assertEquals(Control.Ended("The office computer ended the live view"), parseControl("""{"t":"ended","message":" "}"""))
        // A number where a string is expected is read as its text, here "5".
        assertEquals(Control.Error("audio", "5"), parseControl("""{"t":"error","about":"audio","message":5}"""))
        // Fractional kbps is cut to 1200, while a height given as a string and an rttMs given as
        // an array both read as 0.
        assertEquals(
            Control.Stats(kbps = 1200, width = 1920, height = 0, fps = 30, loss = 0.5, rttMs = 0),
            parseControl("""{"t":"stats","kbps":1200.7,"width":1920,"height":"1080","fps":30,"loss":0.5,"rttMs":[4]}"""),
        )
    }

    @Test fun parseControlRejectsWhatIsNotAControlMessage() {
        // Covers empty and malformed text, roots that are not objects, a missing or unknown t, and
        // a t that is not a string; each gives null.
        for (text in listOf("", "not json", "{\"t\":", "[1,2]", "\"cursor\"", "{}", """{"x":1}""", """{"t":"resize"}""", """{"t":{"k":"cursor"}}""")) {
            assertNull(text, parseControl(text))
        }
    }

    @Test fun parseIceKeepsGoodEntriesAndDropsBadOnes() {
        // Only three of the seven entries survive. Entries that are not objects, have no urls,
        // have only blank urls, or have urls as a single string are dropped, and blank urls inside
        // a list are skipped. A numeric credential becomes text, and a username that is an object
        // leaves the entry with neither username nor credential.
        val body = """{"iceServers":[
            {"urls":["stun:a:3478"]},
            {"username":"u","credential":"c"},
            {"urls":"turn:single"},
            {"urls":["", " "]},
            "junk",
            {"urls":["turn:b:3478?transport=udp","","turns:b:5349"],"username":"u","credential":7},
            {"urls":["turn:c"],"username":{"n":1},"credential":null}
        ]}"""
        assertEquals(
            listOf(
                IceServerSpec(listOf("stun:a:3478")),
                IceServerSpec(listOf("turn:b:3478?transport=udp", "turns:b:5349"), "u", "7"),
                IceServerSpec(listOf("turn:c")),
            ),
            parseIce(body),
        )
        // Any body without an iceServers array gives an empty list rather than an error.
        for (bad in listOf("", "nope", "[]", "{}", """{"iceServers":{"urls":["stun:a"]}}""", """{"iceServers":null}""")) {
            assertEquals(bad, emptyList<IceServerSpec>(), parseIce(bad))
        }
    }

    @Test fun openRequestSendsSessionAndAudioOnlyWhenGiven() {
        // With no session ID and audio off, neither field is written, and the quality is written
        // in lower case.
        assertEquals(
            json("""{"offer":"v=0\r\nm=video 9","maxWidth":1280,"maxHeight":768,"quality":"low"}"""),
            json(openRequest("v=0\r\nm=video 9", 1280, 768, LiveQuality.Low, audio = false)),
        )
        // Both fields appear once a session ID is given and audio is true.
        assertEquals(
            json("""{"offer":"o","maxWidth":64,"maxHeight":128,"quality":"auto","sessionId":"s-1","audio":true}"""),
            json(openRequest("o", 64, 128, LiveQuality.Auto, sessionId = "s-1", audio = true)),
        )
    }

    @Test fun parseWsVideoReadsHeaderAndRejectsShortOrForeignFrames() {
        // Byte 0 is 1 and bytes 1 to 8 hold pts big-endian, so 0x03, 0xE8 in the last two give
        // 1000; the bytes after the flag byte are the payload.
        val m = parseWsVideo(bytes(1, 0, 0, 0, 0, 0, 0, 0x03, 0xE8, 0x01, 0xAA, 0xBB))!!
        assertEquals(1000L, m.pts)
        assertEquals(true, m.key)
        assertArrayEquals(bytes(0xAA, 0xBB), m.data)
        // All eight pts bytes, unsigned; only bit 0 of byte 9 is the key flag.
        val big = parseWsVideo(bytes(1, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0xFF, 0xFE, 0x00))!!
        // 0xFF in the last pts byte is read unsigned, not sign-extended, and the flag byte 0xFE
        // has bit 0 clear.
        assertEquals(0x01020304050607FFL, big.pts)
        assertEquals(false, big.key)
        assertArrayEquals(bytes(0), big.data)

        assertNull(parseWsVideo(bytes(1, 0, 0, 0, 0, 0, 0, 0, 1, 1))) // no payload
        assertNull(parseWsVideo(ByteArray(0)))
        // A first byte of 2 or 0 does not mark a video frame, even with a full header and payload.
        assertNull(parseWsVideo(bytes(2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0x65)))
        assertNull(parseWsVideo(bytes(0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0x65)))
    }

    @Test fun annexBUnitsSplitOnThreeAndFourByteStartCodes() {
        // The 0x09 before the first start code is dropped, both 00 00 01 and 00 00 00 01 split
        // units, and the extra zero of the four-byte code does not stay on the unit before it.
        val units = annexBUnits(bytes(0x09, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0xCE, 0, 0, 0, 1, 0x65, 0x88, 0x84))
        assertEquals(listOf(listOf(0x67, 0x42), listOf(0x68, 0xCE), listOf(0x65, 0x88, 0x84)), units.map { u -> u.map { it.toInt() and 0xFF } })
        // A three-byte start code at offset zero still opens a unit.
        assertEquals(listOf(listOf(0x41)), annexBUnits(bytes(0, 0, 1, 0x41)).map { u -> u.map { it.toInt() } })
        // 00 00 02 is no start code, and input without one yields no units.
        assertEquals(0, annexBUnits(bytes(0x67, 0x42, 0, 0, 2, 0x68)).size)
        assertEquals(0, annexBUnits(ByteArray(0)).size)
    }

    @Test fun parameterSetsFramesTheFirstSpsAndPpsWithFourByteStartCodes() {
        // The NAL type is the low five bits of the first byte: 0x27 and 0x67 are both type 7,
        // while 0x68 and 0x28 are both type 8. The first unit of each type wins, and the empty
        // unit and other types are skipped.
        val (sps, pps) = parameterSets(
            listOf(bytes(0x09, 0x10), ByteArray(0), bytes(0x27, 0x4D), bytes(0x68, 0xEE), bytes(0x67, 0x99), bytes(0x28, 0x11), bytes(0x65)),
        )!!
        assertArrayEquals(bytes(0, 0, 0, 1, 0x27, 0x4D), sps) // type 7 whatever the nal_ref_idc bits
        assertArrayEquals(bytes(0, 0, 0, 1, 0x68, 0xEE), pps)
        // The result is null if either parameter set is missing.
        assertNull(parameterSets(listOf(bytes(0x67, 1), bytes(0x65))))
        assertNull(parameterSets(listOf(bytes(0x68, 1), bytes(0x65))))
        assertNull(parameterSets(emptyList()))
    }

    @Test fun keysMapToKeyboardEventCodes() {
        // The named keysyms, left-hand modifiers included, map to KeyboardEvent code names.
        assertEquals(
            listOf("Backspace", "Tab", "Enter", "Escape", "ArrowLeft", "ArrowUp", "ArrowRight", "ArrowDown", "Delete", "ShiftLeft", "ControlLeft", "AltLeft", "MetaLeft"),
            with(LiveKeys) {
                listOf(XK_BACKSPACE, XK_TAB, XK_RETURN, XK_ESCAPE, XK_LEFT, XK_UP, XK_RIGHT, XK_DOWN, XK_DELETE, XK_SHIFT_L, XK_CONTROL_L, XK_ALT_L, XK_META_L)
            }.map(::keyCode),
        )
        // Letters and the other listed values, zero and negatives among them, have no key code.
        for (k in listOf('a'.code, 'A'.code, 0xffe2, 0xff0a, 0, -1)) assertNull(k.toString(), keyCode(k))

        assertEquals(
            listOf("KeyA", "KeyA", "KeyZ", "Digit0", "Digit9", "Space", "Enter", "Minus", "Equal", "BracketLeft", "BracketRight",
                "Semicolon", "Quote", "Comma", "Period", "Slash", "Backslash", "Backquote"),
            "aAZ09 \n-=[];',./\\`".map(::shortcutCode),
        )
        // Other punctuation, tab and non-ASCII letters have no shortcut code.
        for (c in "!@:\"\té") assertNull(c.toString(), shortcutCode(c))
    }

    @Test fun keyAndTextMessagesAreJson() {
        assertEquals(json("""{"t":"key","code":"KeyA","down":true}"""), json(keyMessage("KeyA", true)))
        assertEquals(json("""{"t":"key","code":"ShiftLeft","down":false}"""), json(keyMessage("ShiftLeft", false)))
        // Quotes, a backslash, a newline, markup and a character outside the Basic Multilingual
        // Plane must come back unchanged through JSON escaping.
        val text = "say \"hi\"\n\\ <b>é 😀</b>"
        assertEquals(text, json(textMessage(text)).asJsonObject.get("text").asString)
        assertEquals("text", json(textMessage(text)).asJsonObject.get("t").asString)
    }

    @Test fun openFailureExplainsWhyTheOpenFailed() {
        // A no_desktop code gets its own explanation when the open named no session.
        assertEquals(
            "No desktop yet — it starts with the conversation's first turn",
            openFailure(404, """{"error":"no desktop","code":"no_desktop"}""", perSession = false),
        )
        // Another typed code shows its own message, even on a 404 without a session.
        assertEquals("Desktop is busy", openFailure(404, """{"error":"Desktop is busy","code":"busy"}""", false))
        // With a session named, a body with a code but no error text shows only the status.
        assertEquals("HTTP 409", openFailure(409, """{"code":"busy"}""", true))
        // An untyped 404/405: an old mobd, unless the open named a session.
        assertEquals(UPDATE_MOBD, openFailure(404, "", false))
        assertEquals(UPDATE_MOBD, openFailure(405, """{"error":"Method Not Allowed"}""", false))
        // The open named a session, so the 404 shows the server's error text instead of asking for
        // an update.
        assertEquals("Session not found", openFailure(404, """{"error":"Session not found"}""", true))
        assertEquals("HTTP 405", openFailure(405, "Method Not Allowed", true))
        // Anything else: the page's error text, or the status.
        assertEquals("Capture failed", openFailure(500, """{"error":"Capture failed"}""", false))
        // A body that is not JSON falls back to the status.
        assertEquals("HTTP 502", openFailure(502, "<html>Bad Gateway</html>", false))
        assertEquals("HTTP 503", openFailure(503, """{"error":"  "}""", true))
    }
}
