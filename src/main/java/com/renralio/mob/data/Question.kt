/*
 * Holds one question linked to its task by taskId, with the answer state kept in nullable fields.
 */
package com.renralio.mob.data

data class Question(
    val id: String,
    val taskId: String,
    val kind: String,
    val text: String,
    val details: String?,
    val options: List<String>?,
    val allowText: Boolean?,
    val status: String,
    val answer: String?,
    val approved: Boolean?,
    val createdAt: String?,
) {
    /**
     * Exact, case-sensitive match; any other kind gives false.
     */
    val isApproval: Boolean get() = kind == "approval"
    /**
     * Only the exact lowercase "pending" status counts.
     */
    val isPending: Boolean get() = status == "pending"
}
