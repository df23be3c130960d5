// Stand-in for the Cielo LIO SDK's order manager and its service/printer listeners. The terminal's order
// service keeps the orders made on it; checkout pays an order with the amount and payment code asked, and a
// cancellation reverses a payment it recorded. Answers come on the main thread, after the call returns.
package cielo.sdk.order

import android.content.Context
import android.os.Handler
import android.os.Looper
import cielo.orders.aidl.ParcelableOrder
import cielo.orders.domain.CancellationRequest
import cielo.orders.domain.CheckoutRequest
import cielo.orders.domain.Credentials
import cielo.orders.domain.Order
import cielo.orders.domain.OrderType
import cielo.orders.domain.Status
import cielo.sdk.order.cancellation.CancellationListener
import cielo.sdk.order.payment.Payment
import cielo.sdk.order.payment.PaymentError
import cielo.sdk.order.payment.PaymentListener
import java.security.SecureRandom
import java.util.Date
import java.util.UUID

interface ServiceBindListener {
    fun onServiceBound()
    fun onServiceBoundError(throwable: Throwable)
    fun onServiceUnbound()
}

interface PrinterListener {
    fun onPrintSuccess()
    fun onError(throwable: Throwable?)
    fun onWithoutPaper()
}

class OrderManager(val credentials: Credentials, val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var bindListener: ServiceBindListener? = null

    /**
     * bind posts onServiceBound without binding to any service and ignores its context, unlike the
     * Cielo SDK, which binds to the LIO order service and can fail.
     */
    fun bind(context: Context, listener: ServiceBindListener) {
        bindListener = listener
        handler.post { listener.onServiceBound() }
    }

    fun unbind() {
        val listener = bindListener ?: return
        bindListener = null
        handler.post { listener.onServiceUnbound() }
    }

    fun createDraftOrder(reference: String): Order? {
        val now = Date()
        val order = Order(
            ParcelableOrder(UUID.randomUUID().toString(), reference, (++lastNumber).toString(), Status.DRAFT,
                OrderType.PAYMENT, now, now)
        )
        orders[order.id] = order
        return order
    }

    fun placeOrder(order: Order) {
        order.place()
        orders[order.id] = order
    }

    fun updateOrder(order: Order) {
        order.updatedAt = Date()
        orders[order.id] = order
    }

    /**
     * Payment here is immediate, with no card read and the payment code unused, unlike the Cielo
     * SDK, whose checkout runs the terminal's payment screens.
     */
    fun checkoutOrder(request: CheckoutRequest, listener: PaymentListener) {
        handler.post {
            listener.onStart()
            val order = orders[request.orderId]
            if (order == null) {
                listener.onError(PaymentError("Pedido ${request.orderId} não encontrado"))
            } else if (request.amount <= 0) {
                listener.onError(PaymentError("Valor inválido: ${request.amount}"))
            } else {
                order.payments.add(
                    Payment(ParcelableOrder.Transaction(UUID.randomUUID().toString(), request.amount, digits(6), digits(12)))
                )
                listener.onPayment(order)
            }
        }
    }

    fun cancelOrder(request: CancellationRequest, listener: CancellationListener) {
        handler.post {
            val order = orders[request.orderId]
            val payment = order?.payments?.find { it.authCode == request.authCode && it.cieloCode == request.cieloCode }
            if (order == null || payment == null) {
                listener.onError(PaymentError("Pagamento não encontrado"))
            } else if (payment.amount != request.value) {
                listener.onError(PaymentError("Valor ${request.value} difere do pagamento ${payment.amount}"))
            } else {
                order.payments.remove(payment)
                order.cancel()
                listener.onSuccess(order)
            }
        }
    }

    companion object {
        /**
         * Orders live only in this in-memory map, shared by every OrderManager and lost with the
         * process, unlike the Cielo SDK's order service.
         */
        private val orders = HashMap<String, Order>()
        private var lastNumber = 0
        private val random = SecureRandom()

        private fun digits(count: Int) = (1..count).map { random.nextInt(10) }.joinToString("")
    }
}
