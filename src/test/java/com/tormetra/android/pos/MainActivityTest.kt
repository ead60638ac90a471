/*
 * Robolectric UI tests that launch MainActivity and drive the resend dialog through Compose
 * semantics. They cover the initial date, picking a day west of UTC, cancelling, a resend with
 * mixed addresses and a day without receipts. Receipts are placed in OnlineReceiptServer.issued at
 * fixed hours after local midnight. restore() resets the default time zone and that list after
 * every test, because both are global and would otherwise leak into later tests.
 */
package com.tormetra.android.pos

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.tormetra.android.pos.online.OnlineReceipt
import com.tormetra.android.pos.online.OnlineReceiptServer
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself; the rule only finds
     * and drives its composition.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Captured when the test instance is built, before a test changes it, so restore() can put it
     * back.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        OnlineReceiptServer.issued.clear()
    }

    /**
     * Formats a day the same way as the dialog's date field, so the expected text follows the
     * current default zone.
     */
    private fun shown(day: LocalDate) = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY)
        .format(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()))

    /**
     * The receipt time is local midnight of day plus hour. For example, hour 20 gives 20:00 local
     * time on that day.
     */
    private fun receipt(number: String, day: LocalDate, hour: Long, email: String) = OnlineReceipt(
        number, day.atStartOfDay(ZoneId.systemDefault()).plusHours(hour).toInstant().toEpochMilli(), email
    )

    @Test
    fun opensTheDialogWithToday() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Onlinebons erneut senden").assertExists()
        rule.onNode(hasText(shown(LocalDate.now()))).assertExists()
        rule.onNodeWithText("Abbrechen").assertExists()
        rule.onNodeWithText("Senden").assertExists()
    }

    private fun pickInDatePicker(day: LocalDate) {
        rule.onNodeWithText("Datum").performClick()
        // Matches the picker's day cell by its full date text in US English and clicks it through
        // the semantics action.
        rule.onNode(hasText(day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))))
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun datePickerTakesThePickedDayWestOfUtcAndAbbrechenKeepsIt() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        ActivityScenario.launch(MainActivity::class.java)
        val today = LocalDate.now()
        // Picks the 20th early in the month and the 1st otherwise, so both picked and the
        // following day stay in the current month. For example, the 5th gives the 20th and 21st,
        // and the 15th gives the 1st and 2nd.
        val picked = today.withDayOfMonth(if (today.dayOfMonth < 10) 20 else 1)

        pickInDatePicker(picked)
        rule.onNodeWithText("OK").performClick()
        rule.onNode(hasText(shown(picked))).assertExists()

        pickInDatePicker(picked.plusDays(1))
        // Index 1 is taken as the picker's Abbrechen, which is separate from the dialog's own
        // Abbrechen button.
        rule.onAllNodesWithText("Abbrechen")[1].performClick()
        rule.onNode(hasText(shown(picked))).assertExists()
    }

    @Test
    fun abbrechenClosesTheDialogAndTheActivity() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Abbrechen").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun sendenResendsTheDaysReceiptsAndReportsTheCounts() {
        val today = LocalDate.now()
        OnlineReceiptServer.issued += listOf(
            receipt("1", today, 9, "anna@example.de"),
            receipt("2", today, 12, "0171 2345678"),
            receipt("3", today, 20, "ben@example.de"),
            receipt("4", today.minusDays(1), 12, "carla@example.de")
        )
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Holding the server's monitor blocks the worker inside receipts() or resend(). The work
        // is therefore still running while the disabled button and the ignored back press are
        // checked.
        synchronized(OnlineReceiptServer) {
            rule.onNodeWithText("Senden").performClick()
            rule.onNodeWithText("Schließen").assertIsNotEnabled()
            ShadowDialog.getLatestDialog().onBackPressed()
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
        // Receipt 2 carries a phone number, which fails the address check, so the work ends as
        // failed with 2 sent and 1 failed. Receipt 4 is from the day before and is not counted.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Versand fehlgeschlagen").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("3 von 3 Onlinebons verarbeitet").assertExists()
        rule.onNodeWithText("Gesendet: 2 | Fehlgeschlagen: 1").assertExists()
        rule.onNodeWithText("Senden").assertIsNotEnabled()
        rule.onNodeWithText("Schließen").assertExists()
    }

    @Test
    fun aDayWithoutReceiptsEndsWithZeroCounts() {
        ActivityScenario.launch(MainActivity::class.java)
        // No receipts are issued, so the worker finds none and succeeds with every count at zero.
        rule.onNodeWithText("Senden").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Versand abgeschlossen").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("0 von 0 Onlinebons verarbeitet").assertExists()
    }
}
