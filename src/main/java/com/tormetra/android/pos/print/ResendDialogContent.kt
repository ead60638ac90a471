/*
 * Builds the dialog body that picks a day, starts a resend for it and then shows that resend's
 * progress. ResendDialogContent keeps the chosen day and the started work's id, and onStart turns
 * the day into that id. ResendProgress then observes the work through WorkManager LiveData, copies
 * its counts into state and calls back once it has finished. While the work runs, the date field,
 * the picker and the close button are disabled, and canDismiss is reported to the host so it can
 * block closing as well. The date helpers at the end keep the picker's UTC-midnight millis apart
 * from local-midnight millis.
 */
package com.tormetra.android.pos.print

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.UUID

@Composable
internal fun ResendDialogContent(
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onStart: (LocalDate) -> UUID,
    onCanDismissChanged: (Boolean) -> Unit
) {
    // These values are held with remember, so they survive recomposition. When the composition is
    // recreated they start again from initialDate with no work.
    var selectedDate by remember { mutableStateOf(initialDate) }
    var showDatePicker by remember { mutableStateOf(false) }
    var workId by remember { mutableStateOf<UUID?>(null) }
    // It is set by ResendProgress through onFinished. It is reset to false before each start, so
    // the new work counts as running until it reports a finished state.
    var workFinished by remember { mutableStateOf(false) }
    // The German medium date format is fixed regardless of the device locale, and the formatter is
    // created once per composition.
    val dateFormat = remember { DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY) }
    // Running means a work was started and has not yet reported a finished state.
    val isRunning = workId != null && !workFinished
    val canDismiss = !isRunning
    // Reports the initial value and every change, so the host can block closing while work runs.
    DisposableEffect(canDismiss) {
        onCanDismissChanged(canDismiss)
        // There is nothing to undo on dispose. The next change of canDismiss reruns the effect
        // with the new value.
        onDispose { }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Onlinebons erneut senden",
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(Modifier.height(8.dp))

        // The field consumes taps before the clickable below sees them, so a released press opens it.
        val fieldInteraction = remember { MutableInteractionSource() }
        // Keyed on the remembered source, so collection starts once and is cancelled when the
        // composable leaves the composition.
        LaunchedEffect(fieldInteraction) {
            fieldInteraction.interactions.collect { if (it is PressInteraction.Release) showDatePicker = true }
        }

        // Formats local midnight of selectedDate in the system zone, so the shown day matches
        // selectedDate.
        OutlinedTextField(
            value = dateFormat.format(Date.from(selectedDate.atStartOfDay(ZoneId.systemDefault()).toInstant())),
            onValueChange = {},
            readOnly = true,
            enabled = !isRunning,
            interactionSource = fieldInteraction,
            label = { Text("Datum") },
            trailingIcon = {
                Text(text = "Auswählen")
            },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isRunning) { showDatePicker = true }
        )

        // It renders nothing until workId is set. Its onFinished flips workFinished, which ends
        // isRunning and enables closing again.
        ResendProgress(
            workId = workId,
            onFinished = { workFinished = true }
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The button shows Abbrechen before a start and Schließen after it. Both call
            // onDismiss, and the button is disabled only while work runs.
            TextButton(onClick = onDismiss, enabled = !isRunning) {
                Text(if (workId == null) "Abbrechen" else "Schließen")
            }
            // Enabled only while no work was started, so one dialog starts at most one work.
            TextButton(
                enabled = workId == null,
                onClick = {
                    workFinished = false
                    workId = onStart(selectedDate)
                }
            ) {
                Text("Senden")
            }
        }

        // The picker stays hidden while work runs, even if it was requested.
        if (showDatePicker && !isRunning) {
            // The state is created each time the picker opens, because this block leaves the
            // composition when the picker closes. Each opening therefore starts from the current
            // selectedDate.
            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = selectedDate.toDatePickerMillis()
            )
            // OK with no selection in the picker keeps the previous day. Abbrechen or a dismiss
            // request leaves selectedDate unchanged.
            DatePickerDialog(
                onDismissRequest = { showDatePicker = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            selectedDate = datePickerState.selectedDateMillis
                                ?.toLocalDateFromDatePicker()
                                ?: selectedDate
                            showDatePicker = false
                        }
                    ) {
                        Text("OK")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showDatePicker = false }
                    ) {
                        Text("Abbrechen")
                    }
                }
            ) {
                DatePicker(state = datePickerState)
            }
        }
    }
}

@Composable
private fun ResendProgress(
    workId: UUID?,
    onFinished: () -> Unit
) {
    // Returns before any remember or effect, so nothing observes WorkManager until a work id
    // exists.
    if (workId == null) return

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on workId, so a new work starts with cleared state and counts.
    var state by remember(workId) { mutableStateOf<WorkInfo.State?>(null) }
    var processed by remember(workId) { mutableStateOf(0) }
    var sent by remember(workId) { mutableStateOf(0) }
    var failed by remember(workId) { mutableStateOf(0) }
    var total by remember(workId) { mutableStateOf(0) }

    // The observer is removed when workId or the lifecycle owner changes, so only one observer
    // feeds these counts.
    DisposableEffect(workId, lifecycleOwner) {
        // The LiveData emits the work's current WorkInfo and each later change. Null values are
        // ignored by the observer.
        val liveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(workId)
        val observer = Observer<WorkInfo?> { workInfo ->
            if (workInfo != null) {
                state = workInfo.state
                // Finished work reports its counts in outputData, while running work reports them
                // in progress.
                val data = if (workInfo.state.isFinished) workInfo.outputData else workInfo.progress
                // Each count falls back to its last value, so an update without a key keeps the
                // shown number instead of dropping it to zero.
                processed = data.getInt("processed_count", processed)
                sent = data.getInt("sent_count", sent)
                failed = data.getInt("failed_count", failed)
                total = data.getInt("total_count", total)
                // This branch can run on more than one finished update. A repeat call only sets
                // workFinished to true again.
                if (workInfo.state.isFinished) {
                    onFinished()
                }
            }
        }
        // Observation is tied to the lifecycle owner, so updates are delivered only while it is at
        // least started.
        liveData.observe(lifecycleOwner, observer)
        onDispose { liveData.removeObserver(observer) }
    }

    // Before the first progress update, total is 0 and the lookup text shows. With total 3 and
    // processed 2, the text reads "2 von 3 Onlinebons verarbeitet".
    val progressText = when {
        total > 0 -> "$processed von $total Onlinebons verarbeitet"
        // Finished work with no receipts shows zero counts instead of staying on the lookup text.
        state?.isFinished == true -> "0 von 0 Onlinebons verarbeitet"
        else -> "Onlinebons werden ermittelt..."
    }
    // ENQUEUED, RUNNING, BLOCKED and null give no state line. FAILED follows the worker's rule
    // that any failed resend fails the work.
    val stateText = when (state) {
        WorkInfo.State.SUCCEEDED -> "Versand abgeschlossen"
        WorkInfo.State.FAILED -> "Versand fehlgeschlagen"
        WorkInfo.State.CANCELLED -> "Versand abgebrochen"
        else -> null
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = progressText, style = MaterialTheme.typography.bodyMedium)
        // The counts line appears once a total is known or the work has finished, so a day without
        // receipts still shows zero sent and zero failed.
        if (total > 0 || state?.isFinished == true) {
            Text(
                text = "Gesendet: $sent | Fehlgeschlagen: $failed",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (stateText != null) {
            Text(text = stateText, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// The date picker works with millis at UTC midnight.
private fun LocalDate.toDatePickerMillis(): Long {
    // Uses UTC instead of the system zone, because local midnight west of UTC is already the
    // previous day at UTC. For example, at UTC-5 it is 05:00 UTC.
    return atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
}

/**
 * Reading the picker's UTC-midnight value in a zone west of UTC would give the day before. At
 * UTC-5, midnight UTC is 19:00 of the previous local day.
 */
private fun Long.toLocalDateFromDatePicker(): LocalDate {
    // Reading at UTC maps the picker's millis for UTC midnight back to the same day in every
    // system zone.
    return Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
}

/**
 * Unlike the picker helpers, this gives local midnight. It differs from toDatePickerMillis by the
 * zone offset.
 */
internal fun LocalDate.toLocalStartOfDayMillis(): Long {
    // At UTC+1 this is one hour earlier than toDatePickerMillis for the same day, and at UTC-5 it
    // is five hours later.
    return atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
