/*
 * Draws a peer agent's avatar: a 24dp circle in the agent's colour holding the first letter or
 * digit of its name.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.agentInitial

/** The avatar of the agent [id], marked with the initial of [name]. */
@Composable
fun AgentAvatar(id: String, name: String) {
    Box(
        Modifier.size(24.dp).background(agentColor(id), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            agentInitial(name),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
