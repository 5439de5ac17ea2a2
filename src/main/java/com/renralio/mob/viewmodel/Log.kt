/*
 * Keeps an in-memory list of timestamped entries, exposed as a StateFlow for the UI. Each add
 * builds a new list with the entry appended and trims it to the newest MAX entries. text joins the
 * current snapshot into one string.
 */
package com.renralio.mob.viewmodel

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A tiny in-memory debug log for the UI. Adding and clearing are synchronized;
 *  the buffer is capped at [MAX] entries, so it never grows unbounded. */
object Log {
    enum class Level { Info, Error }
    data class Entry(val at: LocalTime, val level: Level, val message: String) {
        /**
         * Renders the time as hours, minutes, seconds and milliseconds. An ERROR tag appears only
         * for error entries.
         */
        override fun toString() =
            "${at.format(TIME)} ${if (level == Level.Error) "ERROR " else ""}$message"
    }

    private const val MAX = 500
    private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries

    @Synchronized
    fun add(message: String, level: Level = Level.Info) {
        // For example, with 500 entries already held, the appended 501st entry makes takeLast drop
        // the oldest one.
        _entries.value = (_entries.value + Entry(LocalTime.now(), level, message)).takeLast(MAX)
    }

    fun error(message: String) = add(message, Level.Error)

    @Synchronized
    fun clear() {
        _entries.value = emptyList()
    }

    /** The whole log as one paste-able block (oldest → newest). */
    fun text(): String = _entries.value.joinToString("\n")
}
