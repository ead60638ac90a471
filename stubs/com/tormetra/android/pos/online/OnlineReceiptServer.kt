// Stand-in for the online receipt server, which can't be had here. It keeps the online receipts
// that the till has issued and resends one by e-mail: delivered when the address is a plausible
// e-mail address, refused otherwise.
package com.tormetra.android.pos.online

data class OnlineReceipt(val number: String, val timeMillis: Long, val email: String)

object OnlineReceiptServer {
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    val issued = mutableListOf<OnlineReceipt>()
    val delivered = mutableListOf<OnlineReceipt>()

    fun receipts(fromMillis: Long, untilMillis: Long): List<OnlineReceipt> =
        synchronized(this) { issued.filter { it.timeMillis >= fromMillis && it.timeMillis < untilMillis } }

    fun resend(receipt: OnlineReceipt): Boolean = synchronized(this) {
        EMAIL.matches(receipt.email).also { if (it) delivered += receipt }
    }
}
