// Stand-in for the Cielo LIO SDK's order types that the tree's own Order.kt and the app use (the SDK is
// served by no registry here): credentials, order status, item, order type and the checkout/cancel requests.
package cielo.orders.domain

import cielo.sdk.order.payment.PaymentCode
import java.io.Serializable

class Credentials(val clientId: String, val accessToken: String)

enum class Status {
    DRAFT, ENTERED, RE_ENTERED, APPROVED, PAID, REJECTED, CANCELED, CLOSED;

    fun allowItemEdition() = this == DRAFT || this == RE_ENTERED
    fun allowEntering() = this == DRAFT || this == RE_ENTERED
    fun allowApproval() = this == ENTERED || this == RE_ENTERED
    fun allowRejection() = this == ENTERED || this == RE_ENTERED
    fun allowMarkAsPaid() = this == ENTERED || this == RE_ENTERED || this == APPROVED
    fun allowCancellation() = this == ENTERED || this == RE_ENTERED || this == APPROVED || this == PAID
    fun allowClosing() = this == PAID
    fun allowReEntering() = this == CANCELED || this == REJECTED
}

enum class OrderType {
    PAYMENT
}

class Item(val sku: String, val name: String, val unitPrice: Long, var quantity: Int, val unitOfMeasure: String) :
    Serializable {
    val amount: Long
        get() = unitPrice * quantity

    fun increaseQuantity() {
        quantity++
    }

    fun decreaseQuantity() {
        quantity--
    }

    override fun toString() = "Item(sku=$sku, name=$name, unitPrice=$unitPrice, quantity=$quantity)"
}

class CheckoutRequest(val orderId: String, val amount: Long, val paymentCode: PaymentCode) {
    class Builder {
        private var orderId = ""
        private var amount = 0L
        private var paymentCode: PaymentCode? = null

        fun orderId(id: String) = apply { orderId = id }
        fun amount(value: Int) = apply { amount = value.toLong() }
        fun paymentCode(code: PaymentCode) = apply { paymentCode = code }
        fun build() = CheckoutRequest(orderId, amount, paymentCode!!)
    }
}

class CancellationRequest(val orderId: String, val authCode: String, val cieloCode: String, val value: Long) {
    class Builder {
        private var orderId = ""
        private var authCode = ""
        private var cieloCode = ""
        private var value = 0L

        fun orderId(id: String) = apply { orderId = id }
        fun authCode(code: String) = apply { authCode = code }
        fun cieloCode(code: String) = apply { cieloCode = code }
        fun value(cents: Int) = apply { value = cents.toLong() }
        fun build() = CancellationRequest(orderId, authCode, cieloCode, value)
    }
}
