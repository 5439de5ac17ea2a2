/*
 * Formats ISO-8601 timestamps and token counts into short display strings. Every timestamp helper
 * goes through parseTime, so a null or unparseable input gives an empty string instead of
 * throwing.
 */
package com.renralio.mob.ui.common

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

fun parseTime(iso: String?): Instant? = iso?.let { runCatching { Instant.parse(it) }.getOrNull() }

fun relativeTime(iso: String?, now: Instant = Instant.now()): String {
    val t = parseTime(iso) ?: return ""
    val d = Duration.between(t, now)
    // Branches are checked in order on truncated whole units: 90 seconds shows "1m", 30 hours
    // shows "1d", and a week or more falls back to a localized short date.
    return when {
        d.toMinutes() < 1 -> "now"
        d.toHours() < 1 -> "${d.toMinutes()}m"
        d.toDays() < 1 -> "${d.toHours()}h"
        d.toDays() < 7 -> "${d.toDays()}d"
        else -> DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(t)
    }
}

fun shortDateTime(iso: String?): String {
    val t = parseTime(iso) ?: return ""
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(t)
}

fun duration(from: String?, to: String?): String {
    val a = parseTime(from) ?: return ""
    // A missing end time counts as still running, so the span is measured up to now.
    val b = parseTime(to) ?: Instant.now()
    val s = Duration.between(a, b).seconds.coerceAtLeast(0)
    // Under a minute shows seconds; otherwise minutes:seconds, so 125 s gives "2:05". Minutes
    // never roll over into hours.
    return if (s < 60) "${s}s" else "${s / 60}:${"%02d".format(s % 60)}"
}

fun tokens(n: Long?): String = when {
    n == null -> "0"
    // One decimal place, so 1,500 gives "1.5k".
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
    n >= 1_000 -> "%.1fk".format(n / 1_000.0)
    else -> "$n"
}
