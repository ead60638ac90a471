/*
 * Lets the user pick a day and queues a one-time background job that resends online receipts for
 * it. The chosen day becomes two millisecond values from toLocalStartOfDayMillis, for that day and
 * the next, passed as worker input. The request id is handed back to ResendDialogContent. While
 * the content reports it can't be dismissed, back press and outside taps are ignored.
 */
package com.tormetra.android.pos.print

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.LocalDate

// The dialog "Onlinebons erneut senden": Senden enqueues an OnlineReceiptResendWorker for the day.
@Composable
fun OnlineReceiptResendDialog(initialDate: LocalDate, onDismiss: () -> Unit) {
    // Captured here because WorkManager.getInstance needs a Context inside the onStart lambda.
    val context = LocalContext.current
    // Starts true; since it is Compose state, each onCanDismissChanged call recomposes the Dialog
    // with new properties.
    var canDismiss by remember { mutableStateOf(true) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = canDismiss, dismissOnClickOutside = canDismiss)
    ) {
        Surface(shape = MaterialTheme.shapes.extraLarge) {
            // plusDays(1) rolls over month and year ends, so 31 Dec yields an until value of 1
            // Jan.
            ResendDialogContent(
                initialDate = initialDate,
                onDismiss = onDismiss,
                onStart = { day ->
                    val request = OneTimeWorkRequestBuilder<OnlineReceiptResendWorker>()
                        .setInputData(
                            workDataOf(
                                OnlineReceiptResendWorker.KEY_FROM to day.toLocalStartOfDayMillis(),
                                OnlineReceiptResendWorker.KEY_UNTIL to day.plusDays(1).toLocalStartOfDayMillis()
                            )
                        )
                        .build()
                    WorkManager.getInstance(context).enqueue(request)
                    request.id
                },
                onCanDismissChanged = { canDismiss = it }
            )
        }
    }
}
