/*
 * Runs under WorkManager as a blocking worker. It looks up the receipts in the time range given by
 * its input data, resends them one at a time, and publishes running counts.
 */
package com.tormetra.android.pos.print

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.tormetra.android.pos.online.OnlineReceiptServer

/**
 * Resends the online receipts whose time lies in [KEY_FROM, KEY_UNTIL) and reports the counts
 * that the dialog reads: in its progress after each receipt and in its output data at the end.
 */
class OnlineReceiptResendWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val receipts = OnlineReceiptServer.receipts(inputData.getLong(KEY_FROM, 0), inputData.getLong(KEY_UNTIL, 0))
        var sent = 0
        var failed = 0
        fun counts() = workDataOf(
            "processed_count" to sent + failed,
            "sent_count" to sent,
            "failed_count" to failed,
            "total_count" to receipts.size
        )
        // Publishing the zero counts before the loop lets the dialog show the total before the
        // first resend. Calling get() waits until each update is stored.
        setProgressAsync(counts()).get()
        for (receipt in receipts) {
            if (OnlineReceiptServer.resend(receipt)) sent++ else failed++
            setProgressAsync(counts()).get()
        }
        // A single failed resend makes the whole result a failure, and both outcomes carry the
        // final counts. For example, 2 sent and 1 failed out of 3 ends as failure with processed
        // 3.
        return if (failed == 0) Result.success(counts()) else Result.failure(counts())
    }

    companion object {
        const val KEY_FROM = "from_millis"
        const val KEY_UNTIL = "until_millis"
    }
}
