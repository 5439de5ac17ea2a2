/*
 * A foreground service that keeps the process, and with it the machine watchers in AppState,
 * alive while background watching is on and a machine is paired.
 */
package com.renralio.mob.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.renralio.mob.MobApplication

class WatchService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Watching your office computers", NotificationManager.IMPORTANCE_MIN),
        )
        val notice = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Watching for questions and finished turns")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // The watchers live in AppState; touching it keeps them running.
        (application as MobApplication).appState
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "watch"
        private const val ID = 1

        fun start(context: Context) = ContextCompat.startForegroundService(context, Intent(context, WatchService::class.java))

        fun stop(context: Context) { context.stopService(Intent(context, WatchService::class.java)) }
    }
}
