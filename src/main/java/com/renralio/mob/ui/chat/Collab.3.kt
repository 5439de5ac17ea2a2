/*
 * Renders the sheet that asks how a session should be mentioned in chat, and returns the user's
 * choice through callbacks. The error and selection states belong to the caller and are only read
 * or written here. The naming button goes through requestHandle, which asks ChatStore to store the
 * handle. Its callback then passes an updated session to onGrant or writes the error into the
 * shared error state.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.Session
import com.renralio.mob.viewmodel.ChatStore

/**
 * Content of the mention picker: asks whether to give the session a handle,
 * shows the last error, and offers to name the session, mention it by a
 * shortened ID, or cancel.
 */
@Composable
private fun MentionPickerSheet(
    session: Session,
    scheme: ColorScheme,
    handle: String?,
    store: ChatStore,
    onGrant: (Session) -> Unit,
    errorState: androidx.compose.runtime.MutableState<String>,
    selectedState: androidx.compose.runtime.MutableState<Session?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Give ${session.displayTitle} a handle?",
            overflow = TextOverflow.Ellipsis,
            maxLines = 2)
        Text("You and other agents can then mention it by name instead of its ID.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // An empty string means there is no error to show.
        if (errorState.value.isNotEmpty()) {
            Text(errorState.value,
                color = scheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        // With a null handle, only the ID mention and Cancel are offered.
        if (handle != null) {
            Button(
                onClick = {
                    requestHandle(store, session, handle, onGrant, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Name it @$handle", overflow = TextOverflow.Ellipsis, maxLines = 1) }
        }
        // Stores nothing and passes the session to onGrant unchanged. The label uses the first six
        // characters of the ID, or the whole ID if it is shorter.
        OutlinedButton(
            onClick = { onGrant(session) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Mention as @${session.id.take(6)}") }
        // Cancel only clears the caller's selected session and leaves the error text as it is.
        TextButton(
            onClick = { selectedState.value = null },
            modifier = Modifier.align(Alignment.End),
        ) { Text("Cancel") }
    }
}

// Stores the handle; on success hands on the session with its new handle, otherwise shows the error.
private fun requestHandle(
    store: ChatStore, session: Session, handle: String,
    onGrant: (Session) -> Unit, errorState: androidx.compose.runtime.MutableState<String>
) {
    // The callback gets null on success or an error message. On success, onGrant receives a copy
    // with handle set, and the passed-in session stays unchanged.
    store.setHandle(session, handle) { err ->
        if (err == null) onGrant(session.copy(handle = handle))
        else errorState.value = err
    }
}
