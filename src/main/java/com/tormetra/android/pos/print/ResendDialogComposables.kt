/*
 * Holds the dialog's fixed German labels and its calendar icon as composable lambdas, so callers
 * can pass them straight into content slots without building new lambdas at each call.
 */
package com.tormetra.android.pos.print

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the online receipt resend dialog.
object ResendDialogComposables {
    /**
     * It has no RowScope receiver, so it fits plain slots such as a text field label, unlike the
     * button labels below.
     */
    internal val startDateLabel: @Composable () -> Unit = { Text(text = "Startdatum") }

    /**
     * With a null contentDescription, accessibility services treat this icon as decorative and
     * skip it.
     */
    internal val calendarIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.CalendarToday, contentDescription = null) }

    /**
     * The RowScope receiver lets these labels fill RowScope content slots, such as Material3
     * button content.
     */
    internal val sendLabel: @Composable RowScope.() -> Unit = { Text(text = "Senden") }

    internal val okLabel: @Composable RowScope.() -> Unit = { Text(text = "OK") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }
}
