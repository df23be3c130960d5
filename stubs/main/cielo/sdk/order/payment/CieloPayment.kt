// Stand-in for the Cielo LIO SDK's payment types: a payment of an order, the payment codes, the error and
// the checkout listener.
package cielo.sdk.order.payment

import cielo.orders.aidl.ParcelableOrder
import cielo.orders.domain.Order
import java.io.Serializable

class Payment(transaction: ParcelableOrder.Transaction) : Serializable {
    val id: String = transaction.id
    val amount: Long = transaction.amount
    val authCode: String = transaction.authCode
    val cieloCode: String = transaction.cieloCode
}

enum class PaymentCode {
    CREDITO_AVISTA, DEBITO_AVISTA, PIX
}

class PaymentError(val description: String) {
    override fun toString() = "PaymentError: $description"
}

interface PaymentListener {
    fun onStart()
    fun onPayment(order: Order)
    fun onCancel()
    fun onError(paymentError: PaymentError)
}
