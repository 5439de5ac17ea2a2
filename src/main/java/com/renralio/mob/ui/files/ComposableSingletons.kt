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

        internal val `lambda$1679683268`: @Composable () -> Unit = @Composable {
            Text("Files")
        }

        internal val `lambda$_635709289`: @Composable () -> Unit = @Composable {
            // The content description is what accessibility services announce, because this icon
            // has no text next to it in this lambda.
            Icon(Icons.Default.Refresh, "Refresh files")
        }

        internal val `lambda$_663887794`: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Add, "Upload files")
        }

        /**
         * The LazyItemScope receiver lets this be passed directly as lazy-list item content; the
         * body ignores the receiver and just hands the text to Hint.
         */
        internal val `lambda$_1898256538`: @Composable LazyItemScope.() -> Unit = @Composable {
            Hint(
                "Add your office computer in Settings",
            )
        }

        internal val `lambda$672562461`: @Composable LazyItemScope.() -> Unit = @Composable {
            Hint(
                "Update mobd to a version with file transfers, then reconnect.",
            )
        }

        internal val `lambda$_1083508414`: @Composable LazyItemScope.() -> Unit = @Composable {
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
        internal val `lambda$1713435116`: @Composable RowScope.() -> Unit = @Composable {
            Text("Rename")
        }

        internal val `lambda$790267690`: @Composable RowScope.() -> Unit = @Composable {
            Text("Cancel")
        }

        internal val `lambda$1448313610`: @Composable () -> Unit = @Composable {
            Text("Name")
        }

        internal val `lambda$_1156128413`: @Composable RowScope.() -> Unit = @Composable {
            // The error colour marks deletion as destructive. The Delete… menu text and the Delete
            // icon use the same colour so they match.
            Text("Delete", color = MaterialTheme.colorScheme.error)
        }

        internal val `lambda$738205473`: @Composable RowScope.() -> Unit = @Composable {
            Text("Cancel")
        }

        internal val `lambda$_1663411237`: @Composable () -> Unit = @Composable {
            Text(
                "It is removed from the office computer and cannot be restored.",
            )
        }

        internal val `lambda$_302564451`: @Composable () -> Unit = @Composable {
            // The description is null, so this icon adds no accessibility label of its own.
            Icon(Icons.Default.Download, null)
        }

        internal val `lambda$_394857280`: @Composable () -> Unit = @Composable {
            Text("Download")
        }

        internal val `lambda$50457845`: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Edit, null)
        }

        internal val `lambda$_65709224`: @Composable () -> Unit = @Composable {
            Text("Rename…")
        }

        internal val `lambda$_694399039`: @Composable () -> Unit = @Composable {
            Text("Delete…", color = MaterialTheme.colorScheme.error)
        }

        internal val `lambda$_726995426`: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
        }

        internal val `lambda$246068341`: @Composable RowScope.() -> Unit = @Composable {
            Text("Open")
        }

        internal val `lambda$348534702`: @Composable () -> Unit = @Composable {
            // This uses the same Close icon as the Cancel lambda at the end, but with a different
            // description. Screen readers can therefore tell dismissing apart from cancelling.
            Icon(Icons.Default.Close, "Dismiss")
        }

        internal val `lambda$_1643318585`: @Composable LazyItemScope.() -> Unit = @Composable {
            Hint(
                "Transfers pause when Mob is in the background; tap Continue when you're back.",
            )
        }

        internal val `lambda$_459627216`: @Composable LazyItemScope.() -> Unit = @Composable {
            // The vertical padding adds 4dp above and below the divider. A LazyItemScope receiver
            // lets it sit between list items.
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
        }

        internal val `lambda$1692017254`: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Pause, "Pause")
        }

        internal val `lambda$1685690081`: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Close, "Cancel")
        }
    }
}
