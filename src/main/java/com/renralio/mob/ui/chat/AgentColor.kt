/*
 * Gives each peer agent a stable accent colour from its id, so its avatar and message bar share
 * one tint wherever it appears.
 */
package com.renralio.mob.ui.chat

import androidx.compose.ui.graphics.Color
import com.renralio.mob.data.agentHue

/** The accent colour of the agent [id]: its hue from agentHue at a fixed saturation and value. */
fun agentColor(id: String): Color = Color.hsv(agentHue(id).toFloat(), 0.55f, 0.75f)
