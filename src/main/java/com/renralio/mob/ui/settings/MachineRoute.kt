/*
 * Derives a tri-state reachability for a machine's active route from AppState flows, then shows it
 * as a status line, a dropdown of route choices or a banner card. rememberReachable collects four
 * state flows and passes them to reachable. fallback then decides whether an alternative address
 * should be offered. RouteLine and RouteBanner share that decision, so both make the same offer.
 * Every route switch goes through appState.selectRoute with the machine id and the chosen address
 * id.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renralio.mob.data.Machine
import com.renralio.mob.data.MachineAddress
import com.renralio.mob.viewmodel.AppState

/**
 * Tri-state reachability: true = reachable, false = not reachable,
 * null = don't know (also for machines that need pairing).
 */
fun reachable(
  m: Machine, activeId: String?, connected: Boolean,
  healthError: String?, up: Map<String, Boolean>,
): Boolean? {
  // The pairing check comes first, so a machine that needs pairing reports null even when it is
  // the active, connected one.
  if (m.needsPairing == true) return null
  // For the active machine, live connection state decides. For example, connected=false with a
  // non-null healthError yields false, while neither being set yields null.
  return if (m.id == activeId) {
    when {
      connected -> true
      healthError != null -> false
      else -> null
    }
  } else {
    // Other machines use the per-route map. An id missing from the map yields null, not false.
    up[m.id]
  }
}

@Composable
fun rememberReachable(appState: AppState, m: Machine): Boolean? {
  // Each collectAsState subscribes to a flow, so a change to any of these four values recomposes
  // the caller and recomputes reachability.
  val activeId by appState.activeMachineId.collectAsState()
  val connected by appState.isConnected.collectAsState()
  val healthError by appState.healthError.collectAsState()
  val routeUp by appState.routeUp.collectAsState()
  return reachable(m, activeId, connected, healthError, routeUp)
}

/**
 * The address to switch to for `m`, or null when none applies. Only offers one
 * when the active route is known to be unreachable or the machine needs pairing;
 * the offer is the first configured address other than the active one.
 */
private fun fallback(m: Machine, up: Boolean?): MachineAddress? {
  // A machine with no active address gets no offer.
  val active = m.address ?: return null
  // Unknown (null) reachability never triggers an offer. Only a known false, or needing pairing,
  // does.
  if (up != false && m.needsPairing != true) return null
  // Yields null when every address shares the active id, as with a machine that has a single
  // address.
  return m.addresses.firstOrNull { it.id != active.id }
}

/** One-line status for the machine's active route. */
@Composable
fun RouteLine(appState: AppState, m: Machine) {
  val up = rememberReachable(appState, m)
  // Nothing is drawn for a machine without an active address.
  val active = m.address ?: return
  val alt = fallback(m, up)
  val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Green means reachable, red means unreachable, and a faded muted colour means unknown.
    val dot = when {
      up == true -> Color(0xFF22C55E)
      up == false -> Color(0xFFEF4444)
      else -> mutedColor.copy(alpha = 0.4f)
    }
    Box(Modifier.size(7.dp).background(dot, CircleShape))
    Spacer(Modifier.width(6.dp))
    // There are three layouts: a fallback offer with a tappable link, the label plus host when
    // several routes exist, or the raw URL for a single route.
    if (alt != null) {
      Text(
        "${m.label(active)} ${if (m.needsPairing == true) "needs pairing" else "not reachable"} · ",
        style = MaterialTheme.typography.bodySmall,
        color = mutedColor,
        maxLines = 1,
      )
      Text(
        "Use ${m.label(alt)}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier
          .clickable { appState.selectRoute(m.id, alt.id) }
          .padding(vertical = 4.dp),
      )
    } else if (m.addresses.size > 1) {
      Text(
        "${m.label(active)} · ${Machine.host(active.url)}",
        style = MaterialTheme.typography.bodySmall,
        color = mutedColor,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    } else {
      Text(
        active.url,
        style = MaterialTheme.typography.bodySmall,
        color = mutedColor,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

/** "Use <route>" menu entries, one per address. No-op when there is only one route. */
@Composable
fun RouteMenuItems(appState: AppState, m: Machine, short: Boolean = false, onDone: () -> Unit) {
  // Machines with fewer than two addresses add no items, so a caller's menu may end up empty.
  if (m.addresses.size < 2) return
  m.addresses.forEach { addr ->
    DropdownMenuItem(
      text = {
        if (short) {
          // Short mode stacks the label over the host instead of using the "Use" phrasing.
          Column {
            Text(m.label(addr))
            Text(
              Machine.host(addr.url),
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
          }
        } else {
          Text("Use ${m.label(addr)}")
        }
      },
      onClick = { onDone(); appState.selectRoute(m.id, addr.id) },
      leadingIcon = {
        if (addr.id == m.address?.id) Icon(Icons.Filled.Check, null)
        else Spacer(Modifier.size(24.dp))
      },
    )
  }
}

/**
 * Prominent route notice — the same fallback as [RouteLine], shown as a card.
 * Renders nothing unless a fallback address is offered.
 */
@Composable
fun RouteBanner(appState: AppState, m: Machine, modifier: Modifier = Modifier) {
  val up = rememberReachable(appState, m)
  val active = m.address ?: return
  // Both an active address and an offered fallback are required; otherwise the banner renders
  // nothing.
  val alt = fallback(m, up) ?: return
  Card(
    modifier = modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(
      containerColor = MaterialTheme.colorScheme.surfaceVariant,
    ),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Filled.WifiOff, contentDescription = null, tint = Color(0xFFD97706))
      Spacer(Modifier.width(10.dp))
      // The weight lets the message take the remaining width, which keeps the button at the row's
      // end.
      Text(
        "${m.label(active)} ${if (m.needsPairing == true) "needs pairing" else "not reachable"}",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.weight(1f),
      )
      // Uses the same selectRoute call as the RouteLine link, so both switch to the identical
      // fallback.
      OutlinedButton(onClick = { appState.selectRoute(m.id, alt.id) }) {
        Text("Use ${m.label(alt)}")
      }
    }
  }
}
