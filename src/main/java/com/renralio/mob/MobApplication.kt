/*
 * Owns the one AppState for the process and tracks whether any activity is started. A lifecycle
 * callback counts started activities: going from zero to one marks the app foreground and updates
 * the background service, and dropping back to zero clears the flag.
 */
package com.renralio.mob

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renralio.mob.viewmodel.AppState

class MobApplication : Application() {

    /**
     * Built on first access and then kept for the life of the process.
     */
    val appState: AppState by lazy { AppState(this) }

    /** Count of started activities. */
    private var started = 0

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Post-increment compares the old count, so only the 0 to 1 step fires; switching
                // activities, where the count goes 1, 2, 1, leaves foreground untouched.
                if (started++ == 0) {
                    appState.foreground = true
                    appState.updateBackgroundService()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) {
                    appState.foreground = false
                }
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
