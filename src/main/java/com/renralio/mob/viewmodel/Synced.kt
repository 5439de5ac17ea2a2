package com.renralio.mob.viewmodel

import com.renralio.mob.data.StoredTurn

// The result of one sync pass.
internal class Synced(
    val detail: ChatDetail,
    val turns: List<StoredTurn>,
    val cursors: Map<String, String>,
    val replace: Boolean,
    val storedFrom: Long?,
    val before: String?,
)
