/*
 * Shows the online receipt resend dialog for today's date inside the Material theme, and finishes
 * the activity when the dialog is dismissed.
 */
package com.tormetra.android.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.tormetra.android.pos.print.OnlineReceiptResendDialog
import java.time.LocalDate

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                OnlineReceiptResendDialog(initialDate = LocalDate.now(), onDismiss = ::finish)
            }
        }
    }
}
