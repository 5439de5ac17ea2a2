/*
 * Turns a pasted pairing link into an origin, an invite and a server ID. parse checks each part in
 * turn and throws a PairException with a user-facing message at the first failure. The origin is
 * rebuilt from the lowercased scheme and host plus any explicit port, so the path and fragment
 * never reach it. insecure and sameOrigin then compare that origin with other URLs.
 */
package com.renralio.mob.data

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A mobd pairing link, parsed.
 *
 * The invite and serverId ride in the fragment of the link.
 */
data class PairLink(
  val origin: String,
  val invite: String,
  val serverId: String,
) {
  /**
   * parse lowercases the scheme, so this prefix test holds for any parsed link.
   */
  val insecure: Boolean get() = origin.startsWith("http://")
  fun sameOrigin(url: String): Boolean {
    // An origin that does not parse yields false instead of throwing.
    val a = origin.toHttpUrlOrNull() ?: return false
    val b = ApiClient.normalize(url)
    return a.scheme == b.scheme && a.host == b.host && a.port == b.port
  }

  companion object {
    /**
     * Parse `<scheme>://<host>[:port]/pair#v=1&invite=<invite>&serverId=<serverId>`.
     *
     * Checks run in order: scheme, userinfo, host, the still-encoded path and
     * query, then the fragment and its parameters.
     */
    fun parse(text: String): PairLink {
      val input = text.trim()
      if (input.isEmpty()) throw PairException("Paste the link printed by mobd link")
      val uri = try {
        URI(input)
      } catch (e: URISyntaxException) {
        throw PairException("Not a valid link")
      }
      val scheme = uri.scheme?.lowercase()
      if (scheme != "http" && scheme != "https") throw PairException("The link must start with http:// or https://")
      if (uri.rawUserInfo != null) throw PairException("The link must not contain a user name")
      val host = uri.host?.lowercase() ?: throw PairException("The link has no valid host")
      // The comparison uses the still-encoded path, so "/%70air" and "/pair/" both fail.
      if (uri.rawPath != "/pair") {
        throw PairException("Not a mobd pairing link: the path must be /pair")
      }
      if (uri.rawQuery != null) throw PairException("Not a mobd pairing link: unexpected ?query")

      // The fragment stays encoded until it is split on '&', so an escaped %26 inside a value does
      // not start a new parameter.
      val raw = uri.rawFragment?.takeIf { it.isNotEmpty() }
        ?: throw PairException("The link has no invite. Copy the whole link printed by mobd link")
      val params = linkedMapOf<String, String>()
      // Empty pieces from "&&" or a trailing '&' are skipped, and a piece without '=' gets an
      // empty value.
      for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val name = decode(pair.substringBefore('='))
        val value = decode(pair.substringAfter('=', ""))
        // A repeated name fails even when both values match, for example invite=a&invite=a.
        if (params.put(name, value) != null) throw PairException("The link repeats “$name”")
      }
      // Names other than v, invite and serverId are accepted and ignored.
      val version = params["v"] ?: throw PairException("The link has no version (v=1). Copy the whole link printed by mobd link")
      // Only version 1 links are understood.
      if (version != "1") {
        throw PairException("This link needs a newer version of Mob (version $version)")
      }
      val invite = params["invite"]?.takeIf(String::isNotBlank) ?: throw PairException("The link has no invite")
      val serverId = params["serverId"]?.takeIf(String::isNotBlank) ?: throw PairException("The link has no server ID")

      val port = if (uri.port == -1) "" else ":${uri.port}"
      return PairLink("$scheme://$host$port", invite, serverId)
    }

    /**
     * Percent-decodes one part of the fragment; a malformed escape fails the whole link.
     */
    private fun decode(s: String): String = try {
      // URLDecoder also turns '+' into a space.
      URLDecoder.decode(s, "UTF-8")
    } catch (e: IllegalArgumentException) {
      throw PairException("The link is damaged")
    }
  }
}
