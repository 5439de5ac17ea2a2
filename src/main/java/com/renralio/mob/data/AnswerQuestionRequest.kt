package com.renralio.mob.data

// Reply to a pending question. An answer carries "answer"; an allow / deny
// decision carries "approved" (true/false).
data class AnswerQuestionRequest(
    val answer: String? = null,
    val approved: Boolean? = null,
)
