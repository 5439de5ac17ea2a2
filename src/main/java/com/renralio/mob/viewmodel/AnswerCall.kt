/*
 * Sends the user's reply to a pending question, and refreshes the chat only after the server
 * accepts it.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.AnswerQuestionRequest
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.Question
import com.renralio.mob.data.orThrow

/** Answer an assistant question, then reload the chat. */
internal suspend fun ChatStore.answerCall(
    client: ApiClient,
    question: Question,
    answer: String?,
    approved: Boolean?,
) {
    // A null, empty or whitespace-only answer is sent as null, while approved passes through
    // unchanged.
    client.api.answerQuestion(
        question.taskId, question.id, AnswerQuestionRequest(answer.orEmpty().ifBlank { null }, approved),
    ).orThrow()
    reload()
}
