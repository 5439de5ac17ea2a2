/*
 * Holds the acknowledgements screen's composable lambdas in one shared object, so every caller
 * reuses the same instances. Each property is set once in init when the object is first accessed,
 * and is only read after that.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("unused")
object ComposableSingletonsAcknowledgements {
    lateinit var librariesHeader: @Composable LazyItemScope.() -> Unit
        private set

    lateinit var backIcon: @Composable () -> Unit
        private set

    lateinit var webRtcHeader: @Composable LazyItemScope.() -> Unit
        private set

    /**
     * Every lateinit property is assigned here before any read can happen, so access never throws.
     * The private setters stop callers from replacing them.
     */
    init {
        librariesHeader = { ->
            Header("Libraries")
        }

        backIcon = { ->
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Back")
        }

        webRtcHeader = { ->
            Header("Included in WebRTC")
        }
    }
}
