/*
 * Keeps one shared lambda for each button or label text on the agent options screen. Each is built
 * once in init and reused on every read.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
object ComposableSingletonsAgentOptions {
    lateinit var saveText: @Composable RowScope.() -> Unit
        private set

    lateinit var cancelText: @Composable RowScope.() -> Unit
        private set

    lateinit var defaultText: @Composable () -> Unit
        private set

    lateinit var changeText: @Composable RowScope.() -> Unit
        private set

    init {
        saveText = { ->
            Text("Save")
        }

        cancelText = { ->
            Text("Cancel")
        }

        // Unlike its siblings, defaultText has no RowScope receiver, so it fits a plain content
        // slot rather than row content.
        defaultText = { ->
            Text("Default")
        }

        changeText = { ->
            Text("Change")
        }
    }
}
