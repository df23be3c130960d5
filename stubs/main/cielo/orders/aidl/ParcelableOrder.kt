// Stand-in for the Cielo LIO SDK's order as the order service hands it over; Order.kt is built from it.
package cielo.orders.aidl

import cielo.orders.domain.Item
import cielo.orders.domain.OrderType
import cielo.orders.domain.Status
import java.io.Serializable
import java.util.Date

class ParcelableOrder(
    val id: String,
    val reference: String,
    val number: String,
    val status: Status,
    val type: OrderType,
    val createdAt: Date?,
    val lastModificationDate: Date?,
    val notes: String = "",
    val amount: Long = 0,
    val paidAmount: Long = 0,
    val pendingAmount: Long = 0,
    val items: List<Item> = emptyList(),
    val transactions: List<Transaction> = emptyList()
) {
    /** One payment made on the order. */
    class Transaction(val id: String, val amount: Long, val authCode: String, val cieloCode: String) : Serializable
}
