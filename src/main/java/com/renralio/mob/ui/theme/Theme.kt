/*
 * Picks the Material 3 color scheme and wraps content in MaterialTheme. On Android 12 and later it
 * uses the dynamic scheme from the device; earlier versions get the fixed light or dark scheme. On
 * every successful composition it also sets the status-bar icon style to match the chosen theme.
 */
package com.renralio.mob.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val Accent = Color(0xFF4F46E5)
private val LightColors = lightColorScheme(primary = Accent)
private val DarkColors = darkColorScheme(primary = Color(0xFF818CF8))

@Composable
fun MobTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Below API level S, only the fixed schemes are used, so Accent and the dark primary appear
    // only on older devices.
    val scheme: ColorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (darkTheme) DarkColors else LightColors

    // Status-bar icon contrast follows the *effective* theme, not the system setting.
    val view = LocalView.current
    // Edit mode, as used by previews, has no real Activity window, so the status-bar change is
    // skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not itself an Activity, nothing is changed.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // True asks for dark icons suited to a light bar, so a dark theme sets it to false.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
