/*
 * Waits two seconds and then resets the just-saved flag to false.
 */
package com.renralio.mob.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearJustSavedLater(justSaved: MutableState<Boolean>) {
                            delay(2_000)
                            justSaved.value = false
                        }
