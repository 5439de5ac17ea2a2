/*
 * Receives the reply and approve actions of a "waiting for you" notice and answers the question
 * on its machine through AppState.answerFromNotification.
 */
package com.renralio.mob.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.renralio.mob.MobApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoticeActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val machine = intent.getStringExtra(Notifier.EXTRA_MACHINE) ?: return
        val session = intent.getStringExtra(Notifier.EXTRA_SESSION) ?: return
        val task = intent.getStringExtra(Notifier.EXTRA_TASK) ?: return
        val question = intent.getStringExtra(Notifier.EXTRA_QUESTION) ?: return
        val approve = intent.action == Notifier.ACTION_APPROVE
        val answer = if (approve) null
            else RemoteInput.getResultsFromIntent(intent)?.getCharSequence(Notifier.EXTRA_ANSWER)?.toString()
        val app = context.applicationContext as MobApplication
        // The broadcast stays alive until the answer has gone out.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                app.appState.answerFromNotification(machine, session, task, question, answer, if (approve) true else null)
            } finally {
                pending.finish()
            }
        }
    }
}
