/*
 * Holds the fixed pieces of the files screen as composable lambdas: the title, toolbar icons, hint
 * rows, a loading spinner, dialog button labels, menu item labels and icons, and a list divider.
 * They read only string constants, icons and MaterialTheme colours, so no value from a call site
 * is captured. Each one is a val of the nested object. Every use therefore gets the same instance
 * rather than a new lambda per composition. The receiver type of each lambda decides which slot it
 * can fill: plain, LazyItemScope or RowScope.
 */
package com.renralio.mob.ui.files

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the files screen that capture no state,
 * created once and shared.
 */
object ComposableSingletons {
    /**
     * Kotlin creates this object, and all of its vals, on first access. Reading any one lambda
     * therefore builds the whole set at once.
     */
    internal object FilesScreen {

        internal val titleText: @Composable () -> Unit = @Composable {
            Text("Files")
        }

        internal val refreshIcon: @Composable () -> Unit = @Composable {
            // The content description is what accessibility services announce, because this icon
            // has no text next to it in this lambda.
            Icon(Icons.Default.Refresh, "Refresh files")
        }

        internal val uploadIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Add, "Upload files")
        }

        /**
         * The LazyItemScope receiver lets this be passed directly as lazy-list item content; the
         * body ignores the receiver and just hands the text to Hint.
         */
        internal val noMachineHint: @Composable LazyItemScope.() -> Unit = @Composable {
            Hint(
                "Add your office computer in Settings",
            )
        }

        internal val updateMobdHint: @Composable LazyItemScope.() -> Unit = @Composable {
            Hint(
                "Update mobd to a version with file transfers, then reconnect.",
            )
        }

        internal val loadingRow: @Composable LazyItemScope.() -> Unit = @Composable {
            // fillMaxWidth plus Center alignment puts the spinner in the middle of the row instead
            // of at its start. The 24dp padding gives the loading row height beyond the spinner
            // itself.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        /**
         * RowScope receivers match the content slot of Material 3 buttons, so these label the
         * confirm and dismiss actions of dialogs.
         */
        internal val renameText: @Composable RowScope.() -> Unit = @Composable {
            Text("Rename")
        }

        internal val cancelRenameText: @Composable RowScope.() -> Unit = @Composable {
            Text("Cancel")
        }

        internal val nameText: @Composable () -> Unit = @Composable {
            Text("Name")
        }

        internal val deleteText: @Composable RowScope.() -> Unit = @Composable {
            // The error colour marks deletion as destructive. The Delete… menu text and the Delete
            // icon use the same colour so they match.
            Text("Delete", color = MaterialTheme.colorScheme.error)
        }

        internal val cancelDeleteText: @Composable RowScope.() -> Unit = @Composable {
            Text("Cancel")
        }

        internal val deleteWarningText: @Composable () -> Unit = @Composable {
            Text(
                "It is removed from the office computer and cannot be restored.",
            )
        }

        internal val downloadIcon: @Composable () -> Unit = @Composable {
            // The description is null, so this icon adds no accessibility label of its own.
            Icon(Icons.Default.Download, null)
        }

        internal val downloadText: @Composable () -> Unit = @Composable {
            Text("Download")
        }

        internal val renameIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Edit, null)
        }

        internal val renameMenuText: @Composable () -> Unit = @Composable {
            Text("Rename…")
        }

        internal val deleteMenuText: @Composable () -> Unit = @Composable {
            Text("Delete…", color = MaterialTheme.colorScheme.error)
        }

        internal val deleteIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
        }

        internal val openText: @Composable RowScope.() -> Unit = @Composable {
            Text("Open")
        }

        internal val dismissIcon: @Composable () -> Unit = @Composable {
            // This uses the same Close icon as the Cancel lambda at the end, but with a different
            // description. Screen readers can therefore tell dismissing apart from cancelling.
            Icon(Icons.Default.Close, "Dismiss")
        }

        internal val backgroundPauseHint: @Composable LazyItemScope.() -> Unit = @Composable {
            Hint(
                "Transfers pause when Mob is in the background; tap Continue when you're back.",
            )
        }

        internal val transfersDivider: @Composable LazyItemScope.() -> Unit = @Composable {
            // The vertical padding adds 4dp above and below the divider. A LazyItemScope receiver
            // lets it sit between list items.
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
        }

        internal val pauseIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Pause, "Pause")
        }

        internal val cancelIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Close, "Cancel")
        }
    }
}
