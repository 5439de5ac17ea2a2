/*
 * Lays a conversation out as the rows the chat shows, turn by turn: the prompt, the queue spot
 * while it waits, its steps, the notes steered in, its questions, the agent's messages, and last
 * either what it is doing now or a closing footer. Rows are keyed by what they show, so a row
 * keeps its place while the turn streams in.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.Message
import com.renralio.mob.data.Status
import com.renralio.mob.data.TimelineItem
import com.renralio.mob.viewmodel.ChatDetail

/** The rows of [detail], oldest turn first. */
fun timeline(detail: ChatDetail): List<TimelineItem> {
    val messages = detail.session.messages.orEmpty().groupBy { it.taskId }
    val activities = detail.activities.groupBy { it.taskId }
    val questions = detail.questions.groupBy { it.taskId }
    val out = mutableListOf<TimelineItem>()
    for (task in detail.tasks) {
        val mine = messages[task.id].orEmpty()
        val users = mine.filter { it.role == "user" }
        val acts = activities[task.id].orEmpty()
        val running = task.status == Status.RUNNING
        // A turn whose prompt message was not kept still shows the prompt it was started with.
        val prompt = users.firstOrNull() ?: Message("${task.id}:prompt", task.id, "user", task.prompt.orEmpty(), task.createdAt)
        out += TimelineItem.User(prompt.id, prompt, task)
        if (task.status == Status.QUEUED) out += TimelineItem.Queued("queued:${task.id}", task)
        // A running turn shows its steps as they come; a finished one folds them into a group.
        if (acts.isNotEmpty()) {
            out += if (running) TimelineItem.Steps("steps:${task.id}", acts) else TimelineItem.Group("steps:${task.id}", acts)
        }
        users.drop(1).forEach { out += TimelineItem.User(it.id, it, null) }
        questions[task.id].orEmpty().forEach { out += TimelineItem.Ask(it.id, it) }
        mine.filter { it.role != "user" }.forEach { out += TimelineItem.Assistant(it.id, it) }
        when {
            // A question that came in while the turn streams marks it waiting before the turn says so.
            running -> out += TimelineItem.Working("working:${task.id}", task, acts.lastOrNull(),
                task.waiting == true || questions[task.id].orEmpty().any { it.isPending })
            Status.terminal(task.status) -> out += TimelineItem.Footer("footer:${task.id}", task)
        }
    }
    return out
}
