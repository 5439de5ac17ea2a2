/*
 * Supplies fixed text and icon lambdas for the agent settings dialog. Each one is created once,
 * when the object first loads, and the same instance is returned on every read. Lambdas with a
 * RowScope receiver fit row content slots such as Material3 button bodies. The others take no
 * receiver and fit plain slots.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
object ComposableSingletonsAgentSettingsDialog {
    lateinit var allowAndSaveText: @Composable RowScope.() -> Unit
        private set

    lateinit var cancelText: @Composable RowScope.() -> Unit
        private set

    lateinit var runWithoutAskingText: @Composable () -> Unit
        private set

    lateinit var backIcon: @Composable () -> Unit
        private set

    lateinit var addModelIdText: @Composable () -> Unit
        private set

    lateinit var addText: @Composable RowScope.() -> Unit
        private set

    init {
        allowAndSaveText = { ->
            Text("Allow and save")
        }

        cancelText = { ->
            Text("Cancel")
        }

        runWithoutAskingText = { ->
            Text("Run without asking?")
        }

        // The second argument "Back" is the icon's content description, which accessibility
        // services read aloud. It matches the backIcon in the acknowledgements singleton.
        backIcon = { ->
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Back")
        }

        addModelIdText = { ->
            Text("Add a model ID")
        }

        addText = { ->
            Text("Add")
        }
    }
}
