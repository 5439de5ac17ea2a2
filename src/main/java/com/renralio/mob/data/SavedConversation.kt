package com.renralio.mob.data

/**
 * The persisted conversation for one session: its [StoredTurn]s plus the
 * sync revision and cursor that resume fetching.
 */
data class SavedConversation(
    val session: Session,
    val syncRev: Long,
    val oldest: Long?,
    val cursor: String?,
    val turns: List<StoredTurn>,
)
