package com.tormetra.android.pos.print

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the online receipt resend dialog.
object `ComposableSingletons$OnlineReceiptResendDialogKt` {
    internal val `lambda$1985259516`: @Composable () -> Unit = { Text(text = "Startdatum") }

    /**
     * With a null contentDescription, accessibility services treat this icon as decorative and
     * skip it.
     */
    internal val `lambda$-1940995969`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.CalendarToday, contentDescription = null) }

    /**
     * The RowScope receiver lets these labels fill RowScope content slots, such as Material3
     * button content.
     */
    internal val `lambda$-648960066`: @Composable RowScope.() -> Unit = { Text(text = "Senden") }

    internal val `lambda$-265658078`: @Composable RowScope.() -> Unit = { Text(text = "OK") }

    internal val `lambda$-1768756384`: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }
}
