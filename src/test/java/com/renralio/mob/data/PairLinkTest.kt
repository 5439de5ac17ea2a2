/*
 * Plain JVM tests of PairLink.parse and deviceNameError. A good link is trimmed, its scheme and
 * host are lower-cased and its fragment values are percent-decoded. Each broken link raises a
 * PairException, and the test matches its message exactly, one bad part per case.
 */
package com.renralio.mob.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PairLinkTest {
    /**
     * Returns the message of the PairException that parse throws; the test fails if nothing, or
     * another type, is thrown.
     */
    private fun error(link: String) = assertThrows(PairException::class.java) { PairLink.parse(link) }.message

    @Test fun parsesOriginInviteAndServer() {
        // Spaces and the upper-case scheme and host are normalised, and %2B in the invite decodes
        // to '+'.
        val link = PairLink.parse("  HTTP://Office.LAN:8080/pair#v=1&invite=a%2Bb&serverId=s1 ")
        assertEquals(PairLink("http://office.lan:8080", "a+b", "s1"), link)
        assertEquals(true, link.insecure)
        // An address with no scheme matches on host and port, but an https origin differs from the
        // link's http.
        assertEquals(true, link.sameOrigin("office.lan:8080/x"))
        assertEquals(false, link.sameOrigin("https://office.lan:8080"))
    }

    @Test fun rejectsEachBrokenPart() {
        assertEquals("Paste the link printed by mobd link", error(" "))
        assertEquals("The link must start with http:// or https://", error("ftp://h/pair#v=1&invite=i&serverId=s"))
        assertEquals("The link must not contain a user name", error("http://u@h/pair#v=1&invite=i&serverId=s"))
        assertEquals("Not a mobd pairing link: the path must be /pair", error("http://h/other#v=1&invite=i&serverId=s"))
        assertEquals("Not a mobd pairing link: unexpected ?query", error("http://h/pair?x=1#v=1&invite=i&serverId=s"))
        assertEquals("The link has no invite. Copy the whole link printed by mobd link", error("http://h/pair"))
        assertEquals("The link repeats “v”", error("http://h/pair#v=1&v=1&invite=i&serverId=s"))
        // A higher version is refused, and the message names the version the link asks for.
        assertEquals("This link needs a newer version of Mob (version 2)", error("http://h/pair#v=2&invite=i&serverId=s"))
        // An invite that decodes to a single space counts as missing.
        assertEquals("The link has no invite", error("http://h/pair#v=1&invite=%20&serverId=s"))
        assertEquals("The link has no server ID", error("http://h/pair#v=1&invite=i"))
        // %zz is not a valid percent escape, so decoding fails with the generic message.
        assertEquals("Not a valid link", error("http://h/pair#v=1&invite=%zz&serverId=s"))
    }

    @Test fun deviceNameRules() {
        // Surrounding spaces are allowed, and null means the name has no error.
        assertNull(deviceNameError("  Pixel  "))
        assertEquals("Enter a name for this device", deviceNameError("   "))
        // 50 three-byte characters are 150 bytes: over the 128-byte limit.
        assertEquals("The name is too long", deviceNameError("€".repeat(50)))
        assertEquals("The name must not contain control characters", deviceNameError("a\u0007b"))
    }
}
