/*
 * Turns AppState's background-watch setter into a Boolean callback bound to the given instance.
 */
package com.renralio.mob.ui.settings

import com.renralio.mob.viewmodel.AppState

fun backgroundWatchSetter(appState: AppState): (Boolean) -> Unit =
    appState::setBackgroundWatch
