/*
 * Holds one chat session's data with every field but id nullable, so a partial record can still be
 * built; model, effort and handle default to null.
 */
package com.renralio.mob.data

data class Session(
    val id: String,
    val title: String?,
    val runner: String?,
    val resumeId: String?,
    val activeTaskId: String?,
    val status: String?,
    val pinned: Boolean?,
    val waiting: Boolean?,
    val archived: Boolean?,
    val createdAt: String?,
    val updatedAt: String?,
    val messages: List<Message>?,
    val model: String? = null,
    val effort: String? = null,
    val handle: String? = null
) {
    /**
     * A null, empty or whitespace-only title shows as "New chat", so the UI never gets a blank
     * heading.
     */
    val displayTitle: String get() = title?.takeIf { it.isNotBlank() } ?: "New chat"
}
